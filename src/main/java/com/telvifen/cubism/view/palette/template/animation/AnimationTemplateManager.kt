/*
 * Keeps a library of animation templates in a directory under the app data dir and moves template
 * data between that library, the timeline selection and tracks. createTemplate serializes the
 * selected attribute rows and their frame range to a named file, and applyTemplate reads such a
 * file back and keys its rows onto a track's editable attributes at a chosen frame. loadTemplate
 * converts a legacy XML template into the same row data, optionally saving it to the library.
 * importTemplates walks a legacy directory tree and feeds each file through loadTemplate.
 */
package com.telvifen.cubism.view.palette.template.animation

import app.text.Messages
import com.telvifen.core.id.IdValidator
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.animation.io.AnimationTemplateData
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DPartsVisible
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CCurveType
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.view.palette.timeline.Utils.SelectedAttrManager
import com.telvifen.cubism.view.palette.timeline.Utils.SelectedAttrRowInfo
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.UUSerialize
import com.telvifen.type.CArrayList
import com.telvifen.util.FileUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger
import jp.telvifen.type_editor.EditorPoint
import jp.lanlanex.movie.ui.template.TemplateEnt
import jp.lanlanex.movie.ui.track.edit.KeyValuesDataSet
import jp.lanlanex.xml.serialize.XmlSerializer
import java.io.File

object AnimationTemplateManager {

    private const val TEMPLATE_DIR_NAME = "library/animation_templates"
    /**
     * Must be assigned before createTemplate or importTemplates reach their callback, or reading
     * it throws UninitializedPropertyAccessException.
     */
    lateinit var onTemplateChanged: () -> Unit

    /**
     * Recomputed on every read, and every read passes the directory to FileUtil.ensureDirectory
     * before returning it.
     */
    val templateDir: File
        get() = File(ResourceUtils.getDataDir(), TEMPLATE_DIR_NAME).also {
            FileUtil.ensureDirectory(it)
        }

    fun openTemplateDir() {
        ResourceUtils.revealInFileManager(templateDir)
    }

    fun createTemplate(name: String) {
        try {
            SelectedAttrManager.refresh()

            if (SelectedAttrManager.selectedAttrMap().size != 0) {
                UUOption.showError(Messages.translate("CUB3-2386"))
                return
            }

            val list = SelectedAttrManager.selectedAttrList()
            // Stores the selected rows together with the selection's start and end frames.
            val vo = AnimationTemplateData(
                list,
                SelectedAttrManager.getFrameStart(),
                SelectedAttrManager.getFrameEnd()
            )

            // The file name is the given name plus the template extension, so "walk" becomes
            // walk.<ext> in templateDir; the name itself is not checked here.
            val file = File(templateDir, name + "." + AppContext.templateExtension())
            // An existing file is overwritten only after the user confirms; cancelling returns
            // without writing, notifying or logging.
            if (file.exists() && !UUOption.confirmYesCancel(
                    Messages.translate("CUB3-2742") + name + Messages
                        .translate("CORE-0190"), Messages.translate("DESI-0175")
                )
            ) {
                return
            }

            UUSerialize.serializeToFile(file, vo)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // Sits outside the try, so an unassigned callback throws straight to the caller.
        AnimationTemplateManager.onTemplateChanged.invoke()
        AppLogger.info("----- create template file -----")
    }

    /**
     * Keys the attributes of [track] that the rows of the template [file] name with the rows' keys,
     * the template's first frame at [frame], as one edit; a template that names none of them is
     * refused with a message.
     */
    fun applyTemplate(file: File, track: ICMvTrack_Source, frame: Int) {
        // A file holding any other type fails here with a ClassCastException.
        val template = UUSerialize.deserializeFromFile(file) as AnimationTemplateData
        // Rows without an id are dropped; for each id the first effect exposing it supplies the
        // attribute, which is kept only if it is a CMvAttrF and editable.
        val targets = template.attrRows.mapNotNull { row ->
            val id = row.attrId ?: return@mapNotNull null
            val attr = track.effectManager.effectList.firstNotNullOfOrNull { it.getAttr(id) } as? CMvAttrF
            attr?.takeIf { it.isEditable }?.let { row to it }
        }
        if (targets.isEmpty()) {
            UUOption.showInformationOnFrame(Messages.identity("The template has no attribute of the track."))
            return
        }
        // commitTrackEdit runs before any value is written and finishEdit after all of them.
        TrackEditUtils.commitTrackEdit(track)
        for ((row, attr) in targets) {
            // Keys are offsets from the template start, so frame 30 and key 5 write at 35; zip
            // drops any entries past the shorter of the two lists.
            row.keyframeList.zip(row.valueList).forEach { (key, value) -> attr.setValueAuto(frame + key, value) }
        }
        TrackEditUtils.finishEdit()
        TimelineUtils.refreshKeys()
        TimelineState.refresh()
    }

    fun loadTemplate(file: File, saveToLibrary: Boolean = true): AnimationTemplateData {
        var kvds: KeyValuesDataSet
        // the template's key set is read reflectively
        val field = TemplateEnt::class.java.getDeclaredField("keyset")
        // Opened so that get below can read the field whatever its declared visibility.
        field.isAccessible = true
        val template = XmlSerializer.deserialize(file)
        kvds = field.get(template) as KeyValuesDataSet

        val list = CArrayList<SelectedAttrRowInfo>()
        // Only the first entry is used; first() throws on an empty one, and its width is the
        // template's length in frames.
        val rAttr = kvds.srcSelectR
        val r = rAttr.first()

        val attrs = kvds.attrIDs
        val vals = kvds.keys

        // Only index 0 of the id and key tables is read, and null rows are skipped.
        for (row: Int in attrs[0].indices) {
            val atsrow = attrs[0][row] ?: continue

            for (col: Int in atsrow.indices) {
                val attrStr = attrs[0][row][col].toString()
                // Rewrites the legacy parts-visibility prefix to the current effect's prefix,
                // case-sensitively, before the id is sanitized.
                val replaced = attrStr.replace(
                    "live2dPartsVisible:",
                    CMvEffect_Live2DPartsVisible.idPrefix(),
                    false
                )
                val idStr = IdValidator.sanitize(replaced, true)
                val attrID = CAttrId(idStr)

                val frames = CArrayList<Int>()
                val nums = CArrayList<Double>()
                val vectors = CArrayList<GVector2>()
                val curvetypes = CArrayList<CCurveType>()

                // Columns with no matching value row are skipped one by one, so no row info is
                // added for them.
                val vals1 = vals[0][row] ?: continue
                if (vals1.size <= col) continue
                val dataRow: Array<Any?> = vals1[col]

                // Frames past the row's data are skipped; each non-null value becomes a key at its
                // frame index with a SMOOTH curve.
                for (frame: Int in 0 until r.width) {
                    if (dataRow.size <= frame) continue
                    val value = dataRow[frame]
                    if (value != null) {
                        frames.add(frame)
                        // Points go to vectors and everything else is parsed as a double, so
                        // frames and curve types cover every key while nums and vectors hold only
                        // their own kind; e.g. [null, 0.5, null, 1] gives frames [1, 3] and nums
                        // [0.5, 1.0].
                        if (value is EditorPoint) vectors.add(GVector2(value))
                        else {
                            nums.add(value.toString().toDouble())
                        }
                        curvetypes.add(CCurveType.SMOOTH)
                    }
                }

                list.add(SelectedAttrRowInfo(attrID, frames, nums, vectors, curvetypes))
            }
        }

        // The range spans the whole width, so a width of 60 gives frames 0 to 59.
        val vo = AnimationTemplateData(list, 0, r.width - 1)
        if (saveToLibrary) {
            // a name already in the library gets the "01" suffix
            val count = templateDir.listFiles().count { file.nameWithoutExtension == it.nameWithoutExtension }
            // The suffix is fixed, so a base name with one or more matches in the library always
            // becomes name01.
            val idStr = if (count != 0) "01" else ""

            val dstTemplateFile = File(
                templateDir,
                file.nameWithoutExtension + idStr + "." + AppContext.templateExtension()
            )
            UUSerialize.serializeToFile(dstTemplateFile, vo)
        }
        return vo
    }

    fun importTemplates(rootTemplateDir: File?) {
        // A null or missing root returns without running the callback.
        if (rootTemplateDir == null || !rootTemplateDir.exists()) return

        importTemplateFiles(rootTemplateDir, rootTemplateDir, templateDir)
        onTemplateChanged.invoke()
        AppLogger.info("import 2.1 animation template files(.ctmp)")
    }

    private fun importTemplateFiles(rootDir: File, srcDir: File, dstDir: File) {
        // Each directory, the root included, becomes a subdirectory of the same name under dstDir,
        // so a root named old holding a/b is mirrored as old/a/b beneath templateDir.
        if (srcDir.isDirectory) {
            val newDstDir = File(dstDir, srcDir.nameWithoutExtension)
            newDstDir.mkdir()
            for (subFile in srcDir.listFiles()) importTemplateFiles(rootDir, subFile, newDstDir)
            return
        }

        // Missing files and files without the legacy extension are ignored.
        if (!srcDir.exists() ||
            srcDir.extension != AppContext.legacyTemplateExtension()
        ) return

        // dstDir equals templateDir only when the root passed in is itself a file, which then goes
        // through loadTemplate's library save; nested files are converted without that save and
        // written to their mirrored path.
        if (dstDir == templateDir) {
            loadTemplate(rootDir)
        } else {
            val dstFile =
                File(dstDir, srcDir.nameWithoutExtension + "." + AppContext.templateExtension())
            UUSerialize.serializeToFile(dstFile, loadTemplate(srcDir, false))
        }
    }
}
