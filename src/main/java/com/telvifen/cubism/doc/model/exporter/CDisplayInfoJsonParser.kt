/*
 * Builds a display-info JSON string from a model source by collecting parameters, parameter groups
 * and parts into private holder classes, pairing combined parameters and serializing the result
 * with JSONIC. JSONHint annotations on each holder field set the output key name, and their
 * ordinal sets the key order. The root parameter group and root part are left out, and a reference
 * to the root group is written as an empty string. Each toJson call uses a fresh JSON instance,
 * and the only field read is format, which supplies the Version value.
 */
package com.telvifen.cubism.doc.model.exporter

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.param.CParameterSourceSet
import com.telvifen.cubism.doc.model.param.group.CParameterGroupSet
import com.telvifen.cubism.doc.model.parts.CPartSourceSet
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.serialize.SerializableClass

import net.arnx.jsonic.JSON
import net.arnx.jsonic.JSONHint

/**
 * モデルの表示情報jsonを生成するParser
 */
@NotSerializableClass
class CDisplayInfoJsonParser {

    /**
     * Only V3 exists, so Version is always 3.
     */
    private var format = CDisplayInfoJsonFormat.V3

    fun toJson(source: CModelSource, prettyPrint: Boolean = true): String {

        val params = CParameterSourceSet.getParameterSources(source)
        // GroupId is "" when the parameter sits directly under the root group.
        val paramInfoList = params.map { paramSource ->
            ParameterInfo(
                    paramSource.id.idString,
                    if (paramSource.parentGroup.id != CParameterGroupId.rootId()) paramSource.parentGroup.id.idString else "",
                    paramSource.name.toString()
            )
        }

        // parentGroup may be null, and a null or root parent both give "".
        val paramGroupInfoList = CParameterGroupSet.getParameterGroups(source).asSequence()
                .filter { it.id != CParameterGroupId.rootId() }
                .map { paramGroup ->
                    ParameterGroupInfo(
                            paramGroup.id.idString,
                            paramGroup.parentGroup?.id?.takeIf { it != CParameterGroupId.rootId() }?.idString ?: "",
                            paramGroup.name
                    )
                }
                .toList()

        val partInfoList = CPartSourceSet.getPartSources(source).asSequence()
                .filter { it.id != CPartId.rootId() }
                .map { partSource -> PartInfo(
                        partSource.id.idString,
                        partSource.nameOrIdString
                ) }.toList()


        // 結合パラメータは直後のパラメータと対になる
        val combinedParameter = mutableListOf<List<String>>()
        // Walks parameters in order, and a combined parameter consumes the next one as its
        // partner, so the partner is never tested itself. For example, [A(combined), B,
        // C(combined), D] gives [[A, B], [C, D]]. A combined parameter must not be last, or next()
        // throws NoSuchElementException.
        val it = params.iterator()
        while (it.hasNext()) {
            val paramFirst = it.next()
            if (paramFirst.combined) {
                val paramSecond = it.next()
                combinedParameter.add(listOf(paramFirst.id.idString, paramSecond.id.idString))
            }
        }

        val displayInfoJson = DisplayInfoJson().apply {
            version = format.version
            parameters = paramInfoList
            parameterGroups = paramGroupInfoList
            parts = partInfoList
            // An empty list is replaced by null so that suppressNull drops the CombinedParameters
            // key entirely.
            combinedParameters = if (combinedParameter.isNotEmpty()) combinedParameter else null
        }

        val jsonic = JSON()
        // Drops every null field from the output.
        jsonic.setSuppressNull(true)
        jsonic.setPrettyPrint(prettyPrint)
        jsonic.setMode(JSON.Mode.STRICT)
        return jsonic.format(displayInfoJson)
    }

    private class ParameterInfo(
            @field:JSONHint(name = "Id", ordinal = 10) @JvmField var parameterId: String,
            @field:JSONHint(name = "GroupId", ordinal = 20) @JvmField var groupId: String,
            @field:JSONHint(name = "Name", ordinal = 30) @JvmField var parameterName: String
    )

    private class ParameterGroupInfo(
            @field:JSONHint(name = "Id", ordinal = 10) @JvmField var groupId: String,
            @field:JSONHint(name = "GroupId", ordinal = 20) @JvmField var parentGroupId: String,
            @field:JSONHint(name = "Name", ordinal = 30) @JvmField var groupName: String
    )

    private class PartInfo(
            @field:JSONHint(name = "Id", ordinal = 10) @JvmField var partId: String,
            @field:JSONHint(name = "Name", ordinal = 20) @JvmField var partName: String
    )

    /**
     * Top-level object whose keys appear in the order Version, Parameters, ParameterGroups, Parts,
     * CombinedParameters.
     */
    private class DisplayInfoJson(
            @field:JSONHint(name = "Version", ordinal = 10)
            @JvmField
            var version: Int = 0,

            @field:JSONHint(name = "Parameters", ordinal = 20)
            @JvmField
            var parameters: List<ParameterInfo>? = null,

            @field:JSONHint(name = "ParameterGroups", ordinal = 30)
            @JvmField
            var parameterGroups: List<ParameterGroupInfo>? = null,

            @field:JSONHint(name = "Parts", ordinal = 40)
            @JvmField
            var parts: List<PartInfo>? = null,

            @field:JSONHint(name = "CombinedParameters", ordinal = 50)
            @JvmField
            var combinedParameters: List<List<String>>? = null
    )

    @SerializableClass
    enum class CDisplayInfoJsonFormat(val version: Int) {
        V3(3);
    }
}
