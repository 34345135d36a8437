/*
 * Builds the runtime's physics or motion sync file as nested maps and lists of plain values, hands
 * it to LocalProjectRepository.writeJson, then broadcasts the model name and file path. Both
 * exports run the same way: they take the current modeling document's model, ask for a file with
 * chooseFile, build the map and write it. Ordered maps (linkedMapOf, and mapOf with several pairs)
 * keep their keys in insertion order. In the physics file, parameters are resolved to ids through
 * the model, and any that do not resolve are left out.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController.CPhysicsSourceType
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSourceSet
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSourceSet
import com.telvifen.cubism.doc.model.motionSync.data.InfluencyMappingDetail
import com.telvifen.cubism.doc.model.motionSync.data.ShapeMappingDetail
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.repository.LocalProjectRepository
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.parameter.ParameterKinds
import com.telvifen.cubism.doc.webSocket.fileExport.MotionSyncFileExportHandler
import com.telvifen.cubism.doc.webSocket.fileExport.PhysicsFileExportHandler
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CParameterGuid
import com.telvifen.ui.window.ExtensionFileFilter
import com.telvifen.ui.window.FileChooser
import java.io.File

/**
 * File > Export model setting files > Physics settings / Motion sync settings: the settings of the
 * current model written as the runtime's physics3.json or motionsync3.json, to the file the user
 * picks; the external applications that asked for it are told of the file.
 */
object ModelSettingFileExport {

    /** The physics settings that take part in the simulation, with their inputs, outputs, vertices and normalization, and the fps. */
    fun exportPhysics(ctrl: CEAppCtrl) {
        // When the current document is not a modeling document, the method returns without a
        // dialog or message.
        val source = (ctrl.currentDoc as? CModelingDocument)?.modelSource ?: return
        // A cancelled dialog gives null, so nothing is written or broadcast.
        val file = chooseFile(ctrl, source, "physics3.json") ?: return
        // The broadcast comes after the write, so the path it sends is already written; if
        // writeJson throws, no broadcast is made.
        LocalProjectRepository.writeJson(file, physicsJson(source, source.physicsSettingsSourceSet))
        PhysicsFileExportHandler.broadcastPhysicsExported(source.name, file.path)
    }

    /** The motion sync settings, with their audio and model parameters, mappings and post-processing. */
    fun exportMotionSync(ctrl: CEAppCtrl) {
        val source = (ctrl.currentDoc as? CModelingDocument)?.modelSource ?: return
        val file = chooseFile(ctrl, source, "motionsync3.json") ?: return
        LocalProjectRepository.writeJson(file, motionSyncJson(source.motionSyncSettingSourceSet))
        MotionSyncFileExportHandler.broadcastMotionSyncExported(source.name, file.path)
    }

    /**
     * The extension is the whole compound suffix: for a model named "hair" and "physics3.json",
     * the suggested name is "hair.physics3.json" and the filter reads "(*.physics3.json)".
     */
    private fun chooseFile(ctrl: CEAppCtrl, source: CModelSource, extension: String): File? {
        val chooser = FileChooser.saveFileChooser()
        chooser.setFileFilter(ExtensionFileFilter("(*.$extension)", extension, extension))
        chooser.setSelectedFile(File(source.name + "." + extension))
        return chooser.showSaveDialog(ctrl.mainFrameCtrl.mainFrame.jFrame)
    }

    private fun xy(v: GVector2) = mapOf("X" to v.x, "Y" to v.y)

    /**
     * Because this when is an expression over the enum, it must cover every CPhysicsSourceType
     * entry, so a new entry needs a mapping here.
     */
    private fun jsonType(type: CPhysicsSourceType) = when (type) {
        CPhysicsSourceType.SRC_TO_X -> ParameterKinds.ParameterKind.X
        CPhysicsSourceType.SRC_TO_Y -> ParameterKinds.ParameterKind.Y
        CPhysicsSourceType.SRC_TO_G_ANGLE -> ParameterKinds.ParameterKind.ANGLE
    }.jsonName

    private fun range(min: Double, default: Double, max: Double) = mapOf("Minimum" to min, "Default" to default, "Maximum" to max)

    private fun physicsJson(model: CModelSource, set: CPhysicsSettingsSourceSet): Map<String, Any> {
        // Only enabled settings are used, and both the Meta counts and PhysicsSettings come from
        // this list, so the two stay in step.
        val settings = set.sources.filter { it.enable }
        /** The parameter [guid] of the model, as the file refers to it; none when the model lacks it. */
        fun parameter(guid: CParameterGuid?) =
            guid?.let { model.parameterSourceSet[it] }?.let { mapOf("Target" to "Parameter", "Id" to it.id.idString) }
        // The totals count only inputs and outputs whose parameter resolves, which matches the
        // mapNotNull filtering below. For example, a setting with three inputs, one tied to a
        // missing parameter, adds 2. VertexCount counts every vertex. The map is mutable so that
        // Fps can be placed before PhysicsDictionary.
        val meta = linkedMapOf<String, Any>(
            "PhysicsSettingCount" to settings.size,
            "TotalInputCount" to settings.sumOf { s -> s.inputs.count { parameter(it.source) != null } },
            "TotalOutputCount" to settings.sumOf { s -> s.outputs.count { parameter(it.destination) != null } },
            "VertexCount" to settings.sumOf { it.vertices.size },
            "EffectiveForces" to mapOf("Gravity" to xy(set.gravity), "Wind" to xy(set.wind)),
        )
        // Fps is written only when the model stores its own fps. There is no fallback value.
        set.settingFPS?.let { meta["Fps"] = it }
        meta["PhysicsDictionary"] = settings.map { mapOf("Id" to it.id.idString, "Name" to it.name) }
        return linkedMapOf(
            "Version" to 3,
            "Meta" to meta,
            "PhysicsSettings" to settings.map { s ->
                linkedMapOf(
                    "Id" to s.id.idString,
                    "Input" to s.inputs.mapNotNull { input ->
                        parameter(input.source)?.let {
                            // Source is the {"Target": "Parameter", "Id": …} map from parameter(),
                            // not a bare id.
                            linkedMapOf("Source" to it, "Weight" to input.weight, "Type" to jsonType(input.type), "Reflect" to input.isReverse)
                        }
                    },
                    "Output" to s.outputs.mapNotNull { output ->
                        val scale = when (output.type) {
                            // Scale depends on the output type: X and Y take that component of
                            // translationScale, and the angle type takes angleScale.
                            CPhysicsSourceType.SRC_TO_X -> output.translationScale.x
                            CPhysicsSourceType.SRC_TO_Y -> output.translationScale.y
                            CPhysicsSourceType.SRC_TO_G_ANGLE -> output.angleScale
                        }
                        // The scale is computed before this check, but an output whose destination
                        // does not resolve is dropped entirely.
                        parameter(output.destination)?.let {
                            // VertexIndex is written as stored and is not checked against the
                            // setting's vertex list.
                            linkedMapOf("Destination" to it, "VertexIndex" to output.vertexIndex, "Scale" to scale,
                                "Weight" to output.weight, "Type" to jsonType(output.type), "Reflect" to output.isReverse)
                        }
                    },
                    "Vertices" to s.vertices.map { v ->
                        linkedMapOf("Position" to xy(v.position), "Mobility" to v.mobility, "Delay" to v.delay,
                            "Acceleration" to v.acceleration, "Radius" to v.radius)
                    },
                    "Normalization" to mapOf(
                        "Position" to range(s.normalizedPositionValueMin, s.normalizedPositionDefaultValue, s.normalizedPositionValueMax),
                        "Angle" to range(s.normalizedAngleValueMin, s.normalizedAngleDefaultValue, s.normalizedAngleValueMax),
                    ),
                )
            },
        )
    }

    /**
     * Unlike physics, every motion sync setting is written, with no enabled filter, so
     * SettingCount always equals the number of sources.
     */
    private fun motionSyncJson(set: CMotionSyncSettingSourceSet): Map<String, Any> = linkedMapOf(
        "Version" to 1,
        "Meta" to linkedMapOf(
            "SettingCount" to set.sources.size,
            "Dictionary" to set.sources.map { mapOf("Id" to it.id.idString, "Name" to it.name) },
        ),
        "Settings" to set.sources.map { s ->
            val mapping = s.mapping
            // AnalysisType and each mapping's Type are the enum constant names. Targets depend on
            // the detail's class: a shape detail writes Value from getTarget(), an influence
            // detail writes Value, Scale and Reflect, and any other kind writes only its Id.
            linkedMapOf(
                "Id" to s.id.idString,
                "AnalysisType" to mapping.syncType.name,
                "CubismParameters" to mapping.cubismParameters.map {
                    // Parameter ids here are written as stored strings and are not looked up in
                    // the model as they are in the physics file.
                    linkedMapOf("Id" to it.parameterId, "Min" to it.min, "Max" to it.max, "Damper" to it.damper, "Smooth" to it.smooth)
                },
                "AudioParameters" to mapping.audioParameters.map {
                    linkedMapOf("Id" to it.audioId, "Enabled" to it.enabled, "Scale" to it.scale, "Min" to it.min, "Max" to it.max)
                },
                "Mappings" to mapping.mappingMap.map { (audioId, item) ->
                    linkedMapOf(
                        "Type" to item.type.name,
                        "Id" to audioId,
                        "Targets" to item.details.map { (parameterId, detail) ->
                            when (detail) {
                                is ShapeMappingDetail -> linkedMapOf("Id" to parameterId, "Value" to detail.getTarget())
                                is InfluencyMappingDetail ->
                                    linkedMapOf("Id" to parameterId, "Value" to detail.influence, "Scale" to detail.scale, "Reflect" to detail.isReverse)
                                else -> linkedMapOf("Id" to parameterId)
                            }
                        },
                    )
                },
                "PostProcessing" to linkedMapOf(
                    "BlendRatio" to s.postProcSetting.blendPercentage,
                    "Smoothing" to s.postProcSetting.smoothAmount,
                    "SampleRate" to s.postProcSetting.sampleRate,
                ),
            )
        },
    )
}
