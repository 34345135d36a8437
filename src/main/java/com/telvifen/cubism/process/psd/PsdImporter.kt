/*
 * Imports a layered PSD image either as a new model or into an existing modeling document, guided
 * by two choice dialogs. importPsd is the entry point. It refuses while the form animation view is
 * active, opens a new model at once when the pack has no model documents, and otherwise asks which
 * document to use. importIntoDocument then asks whether to add the PSD as a raw layered image or
 * as a model image group, or to merge its layers into chosen existing images. Each document change
 * runs between beginEdit and endEdit on the document's current edit mode, gathering undo entries
 * into the returned op, and every path ends in refreshAfterImport.
 */
package com.telvifen.cubism.process.psd

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ModelingActions
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import com.telvifen.cubism.doc.model.texture.LayeredImageWrapper
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImageGroup
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.util.DateFormatter
import com.telvifen.util.DebugUtil
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.async.ActionCallback
import java.awt.Component
import java.io.File
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * Imports PSD files as new models or into existing ones.
 */
object PsdImporter {

    /**
     * import PSD
     * @param psd PSD
     * @param psdFile PSD ファイル
     * @param callback callback
     */
    fun importPsd(ctrl: CEAppCtrl, psd: CLayeredImage, psdFile: File, callback: ActionCallback?): Boolean {
        // importできなければ 戻る
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            // Importing is blocked in the form animation view; the user is told, and false is
            // returned so the caller knows nothing was imported.
            UUOption.instance.showInformationOnFrame(Messages.translate("CUB3-2348"))
            return false
        }


        // The task context tied to callback gets a progress message and is marked cancelable
        // before any dialog or import work starts.
        SwingTaskRunner.ensureContext(callback).apply {
            setMessage(Messages.translate("CUB3-1431"))
            setCancelable(true)
        }

        val modelDocList = ctrl.completePack.allModelDocs

        // モデルがなにもなければ 新規モデルとして開く
        if (modelDocList.size < 1) {
            // With no model documents there is nothing to choose from, so the PSD becomes a new
            // model without asking.
            importAsNewModel(ctrl, psd, psdFile)
            return true
        }

        val cr_theme = FlatLaFCommon.getTheme()
        // The special-item color marks fixed option entries and the item color marks document
        // entries, so the two kinds look different in the list.
        val c_default = CColor(cr_theme.specialItemColor())
        val c_director = CColor(cr_theme.itemColor())

        // Falls back to the default color when these look-and-feel keys are not set; the two
        // colors feed the DeformerItem renderer for normal and selected rows.
        val color = ColorUtils.uiColor("List.background") ?: ColorUtils.defaultColor()
        val cs = ColorUtils.uiColor("List.selectionBackground") ?: ColorUtils.defaultColor()

        val addAsNewLayerChoice = DocumentChoice(
            null,
            Messages.translate("CUB3-0418"),
            c_default
        )

        val setAsMaterialChoice = DocumentChoice(
            null,
            Messages.translate("CUB3-0419"),
            c_default
        )

        val modelChoiceList = ArrayList<DocumentChoice?>()
        // One entry per model document, labelled with the document's tree text, in the order of
        // allModelDocs.
        for (modelingDocument in modelDocList) {
            modelChoiceList.add(
                DocumentChoice(
                    modelingDocument,
                    modelingDocument.treeAccess.getText(),
                    c_director
                )
            )
        }

        val choices: MutableList<DocumentChoice?> = modelChoiceList.toMutableList()
        // The new-model entry goes first, so index 0, the prompt's default selection, preselects
        // it.
        choices.add(0, addAsNewLayerChoice)

        // dialog.
        val choice = UiThreads.invokeAndReturn {
            // The prompt runs through UiThreads.invokeAndReturn and its result is handed back
            // here; DeformerItem renders the rows, and the BoundsKey identifies this dialog.
            UUOption.instance.promptChoice(
                Messages.translate("CUB3-0420"),
                Messages.translate("CUB3-0421"),
                choices,
                0,
                true,
                BoundsKeyManager.BoundsKey.CEPsdImport_Gui_2,
                DeformerItem(cs, color)
            )
        }

        // A null result leaves everything untouched and reports false.
        if (choice == null) return false

        // DocumentChoice compares by value, so == here matches any entry with the same null
        // document, text and color, not just this instance.
        return if (choice == addAsNewLayerChoice) {
            importAsNewModel(ctrl, psd, psdFile)
            true
        } else if (choice == setAsMaterialChoice) {
            importIntoPack(ctrl, psd, psdFile)
            true
        } else {
            // Only the fixed entries carry a null document, and they are handled above, so every
            // remaining entry should hold one; otherwise the exception message includes the
            // choice's text.
            val document = choice.modelDoc ?: throw IllegalStateException("neve come here$choice")
            val source = document.modelSource

            // keep the model marked as being edited while importing into it.
            source.modelEditing = true

            // modelEditing is reset in finally so a failing import does not leave the model
            // flagged as being edited; importIntoDocument's return value becomes this method's
            // result.
            try {
                importIntoDocument(ctrl, psd, psdFile, document)
            } finally {
                source.modelEditing = false
            }
        }
    }


    /**
     * import into document
     * @param psd PSD
     * @param psdFile PSD ファイル
     */
    fun importIntoDocument(
        ctrl: CEAppCtrl,
        psd: CLayeredImage,
        psdFile: File,
        document: CModelingDocument
    ): Boolean {
        val modelDocument: CModelingDocument = document

        // images that are not used by art path brushes.
        val manager = modelDocument.modelSource.textureManager
        // Raw images whose layered-image guid is used by art path brushes are left out, so they
        // cannot be picked as merge targets.
        val images = manager.rawImages.filter {
            !manager.artPathBrushUsingLayeredImageIds.contains(it.image.guid)
        }

        val cr_theme = FlatLaFCommon.getTheme()
        val cr_def = CColor(cr_theme.specialItemColor())
        val cr_lay = CColor(cr_theme.itemColor())
        // Replaced images are drawn in the modified-item color, other images in the item color,
        // and the two fixed entries in the special-item color.
        val cr_ovr = CColor(cr_theme.modifiedItemColor())

        val color = ColorUtils.uiColor("List.background") ?: ColorUtils.defaultColor()
        val cs = ColorUtils.uiColor("List.selectionBackground") ?: ColorUtils.defaultColor()

        val setAsMaterialChoice = ImageChoice(
            null,
            "< " + Messages.translate("CUB3-0422") + " >",
            cr_def
        )

        val addAsNewLayerChoice = ImageChoice(
            null,
            "< " + Messages.translate("CUB3-0423") + " >",
            cr_def
        )

        // -- choices.

        val images_choices = ArrayList<ImageChoice>()

        // Images are listed in reverse of their rawImages order.
        for (wrapper in images.reversed()) {
            var stamp_time = DateFormatter.printDate(wrapper.lastModifiedTimeMSec)
            // When printDate gives null, the timestamp reads as a dash; otherwise the translated
            // suffix is appended.
            stamp_time = if (stamp_time != null) {
                "$stamp_time" + Messages.translate("CUB3-0424")
            } else {
                "-"
            }
            // Replaced images get a marker text inside the brackets; others get an empty string
            // there.
            val overwritten = if (wrapper.isReplaced) Messages.translate("CUB3-0313") else ""
            images_choices.add(
                ImageChoice(
                    wrapper.image,
                    Messages.translate("CUB3-1654", "[ " + wrapper.image.treeAccess.getText() + " " + overwritten + " ] ") + "  (" + stamp_time + ")",
                    if (wrapper.isReplaced) cr_ovr else cr_lay
                )
            )
        }

        val choices: MutableList<ImageChoice> = images_choices.toMutableList()
        choices.add(0, setAsMaterialChoice)
        // The two fixed entries take indices 0 and 1 ahead of the images, so the default index 0
        // preselects the model-image-group option.
        choices.add(1, addAsNewLayerChoice)

        //-- selection.

        val rend: ListCellRenderer<ImageChoice> = object: ListCellRenderer<ImageChoice> {
            // A single label is reused for every row. Each call resets its text, text color and
            // background, so nothing from a previous row carries over.
            private val panel: CLabel = CLabel().apply {
                setFontSize(14)
                setMarginInt(4)
                setOpaque(true)
            }

            override fun getListCellRendererComponent(
                list: JList<out ImageChoice>?,
                value: ImageChoice?,
                index: Int,
                isSelected: Boolean,
                cellHasFocus: Boolean
            ): Component {
                // A null value renders as two dashes in the theme's default text color.
                panel.setText(value?.text ?: "--")
                panel.setTextColor(value?.color ?: CColor(FlatLaFCommon.getTheme().defaultTextColor()))
                panel.setBackgroundColor(
                    if (isSelected)
                        CColor(cs)
                    else
                        CColor(color)
                )
                return panel.jComponent
            }
        }

        // Multi-selection lets several existing images be chosen as merge targets at once.
        val group_choice = UUOption.instance.promptMultiChoice(
            Messages.translate("CUB3-0427"),
            Messages.translate("CUB3-0428"),
            choices,
            0,
            true,
            BoundsKeyManager.BoundsKey.CEPsdImport_Gui,
            rend
        )

        // An empty selection means no import, and false is returned.
        if (group_choice.isEmpty()) return false

        // The fixed entries take precedence: if the raw-image entry is selected, any other
        // selected rows are ignored, and the group entry likewise wins over image rows.
        if (group_choice.contains(addAsNewLayerChoice)) {
            addImageLayer(ctrl, psd, psdFile, modelDocument)
        } else if (group_choice.contains(setAsMaterialChoice)) {
            addImageToGroup(ctrl, psd, psdFile, modelDocument)
        } else {
            // ImageChoice keeps identity equality, so the contains checks above match only the two
            // fixed instances; once both are ruled out, every selected entry carries an image,
            // which makes the !! hold.
            importLayers(ctrl, psd, psdFile, modelDocument, group_choice.map { it.image!! })
        }

        return true
    }


    /**
     * import into pack
     * @param psd PSD
     * @param psdFile PSD ファイル
     */
    fun importIntoPack(ctrl: CEAppCtrl, psd: CLayeredImage, psdFile: File) {
        // Hands the whole import to CEPsdImport_Import with the pack and main frame, then
        // refreshes with no document, so no verification runs.
        CEPsdImport_Import.instance.importIntoPack(
            ctrl.completePack,
            ctrl.mainFrameCtrl,
            psdFile
        )
        refreshAfterImport(ctrl, null)
    }


    /**
     * add as new layered image.
     * @param psd PSD
     * @param psdFile PSD ファイル
     * @param document
     */
    fun addImageLayer(ctrl: CEAppCtrl, psd: CLayeredImage, psdFile: File, document: CModelingDocument) {
        // beginEdit returns the operation that collects undo entries; they are added with +=
        // before endEdit closes the edit.
        val op = document.currentEditMode.beginEdit("Import PSD")


        // The wrapper stores the current time and the PSD file's lastModified value alongside the
        // image.
        val wrapper = LayeredImageWrapper(psd, System.currentTimeMillis(), psdFile.lastModified(), false)
        op += document.modelSource.textureManager.handler.addRawImageUndo(wrapper)

        // The block runs as the edit closes: linked raw images are relinked before model instances
        // are updated, and the UI refresh comes last.
        document.currentEditMode.endEdit {

            // relink.

            document.modelSource.textureManager.handler.relinkLinkedRawImages();

            document.modelSource.updateModelInstances();

            refreshAfterImport(ctrl, document);
        }
    }


    /**
     * add as new model image.
     * @param psd PSD
     * @param psdFile PSD ファイル
     * @param document doc
     */
    fun addImageToGroup(ctrl: CEAppCtrl, psd: CLayeredImage, psdFile: File, document: CModelingDocument) {
        val op = document.currentEditMode.beginEdit("Import PSD")

        val wrapper = LayeredImageWrapper(psd, System.currentTimeMillis(), psdFile.lastModified(), false)
        // As in addImageLayer, the PSD is first registered as a raw image within the same edit.
        op += document.modelSource.textureManager.handler.addRawImageUndo(wrapper)

        // existing group.
        val existingGroup = CModelImageGroup.findGroupFor(document.modelSource, listOf(psd))

        // A group already found for this PSD is reused. Otherwise a new group is named after the
        // file (face.psd gives face), registered for undo and linked to the PSD's guid.
        val group = existingGroup ?: CModelImageGroup( /* default name - base on material file name. */
            psdFile.nameWithoutExtension
        ).also{
            // create group.
            op += document.modelSource.textureManager.handler.addModelImageGroupUndo(it)
            it.addLinkedLayeredImage(psd.guid)
        }

        // import into model.

        CEPsdImport_Import.instance.importLayer(
            document.modelSource,
            psd,
            psd.name,
            emptySet(),
            group,
            document.modelSource.handler.getIdManager(),
            op
        )


        // Runs the same closing steps as addImageLayer, then refreshes EditorHost last.
        document.currentEditMode.endEdit {
            // relink.

            document.modelSource.textureManager.handler.relinkLinkedRawImages();

            document.modelSource.updateModelInstances();

            refreshAfterImport(ctrl, document);

            EditorHost.getInstance().refresh();
        }
    }


    /**
     * import layers into the linked images.
     * @param psd PSD
     * @param psdFile PSD ファイル
     * @param document doc
     * @param linked_image_list linked image list
     */
    fun importLayers(
        ctrl: CEAppCtrl,
        psd: CLayeredImage,
        psdFile: File,
        document: CModelingDocument,
        linked_image_list: List<CLayeredImage>
    ) {
        val op = document.currentEditMode.beginEdit("Import PSD")

        // PsdLayerImporter writes into the chosen images and records its changes into op, so the
        // whole merge sits in one edit.
        PsdLayerImporter.instance.importLayers(ctrl, psd, psdFile, document, linked_image_list, op)

        document.currentEditMode.endEdit {

            // relink.

            document.modelSource.textureManager.handler.relinkLinkedRawImages();

            // Textures are switched to model images only after relinking; this step uses the
            // CEAppCtrl singleton rather than ctrl.
            ModelingActions.switchTextureToModelImage(CEAppCtrl.getInstance(), document.modelSource);

            document.modelSource.textureManager.handler.updateRawImageListener(true);

            document.modelSource.updateModelInstances();

            // After the raw image listener update and the instance refresh, updateAll on the model
            // handler runs before the UI refresh.
            document.modelSource.handler.updateAll()

            refreshAfterImport(ctrl, document);
        }
    }


    /**
     * add as new model.
     * @param psd PSD
     * @param psdFile PSD ファイル
     */
    fun importAsNewModel(ctrl: CEAppCtrl, psd: CLayeredImage, psdFile: File) {
        // Garbage collection is requested both before and after building the model source.
        System.gc()

        // The !! makes a null model source throw a NullPointerException before any document is
        // opened.
        val modelSource: CModelSource = CEPsdImport_Import.instance.createModelSource(psd, psdFile)!!
        val name = psdFile.getName()

        // The document is named with the full file name, extension included, unlike the group name
        // in addImageToGroup.
        val modelDocument: CModelingDocument = ctrl.openModelDocument(
            name,
            modelSource,
            null,
            true,
            null
        )

        refreshAfterImport(ctrl, modelDocument)

        ctrl.updateManager.updatePart()
        ctrl.updateManager.updateDeformer()

        System.gc() // [memory]
    }


    /**
     * update
     * @param document doc
     */
    fun refreshAfterImport(ctrl: CEAppCtrl, document: CModelingDocument?) {
        if (document != null) {
            // Verification runs only when a document is given, and it is passed the developer mode
            // flag.
            document.verify(DebugUtil.getDeveloperMode())
        }

        // These four updates run on every import path in this order, ending with the canvas
        // repaint.
        ctrl.updateManager.updateProject()
        ctrl.updateManager.updatePart()
        ctrl.updateManager.updateDeformer()
        ctrl.updateManager.repaintCanvas()
    }


    /**
     * One row of the merge dialog; a null image marks a fixed option. There is no equals override,
     * so rows compare by identity, and toString gives the list text.
     */
    class ImageChoice(val image: CLayeredImage?, val text: String, val color: CColor)
    {
        override fun toString(): String
        {
            return text
        }
    }


    /**
     * One row of the document dialog; a null document marks a fixed option, and toString gives the
     * list text.
     */
    class DocumentChoice(val modelDoc: CModelingDocument?, val text: String, val color: CColor)
    {
        override fun toString(): String
        {
            return text
        }

        // compared by value rather than by instance.

        override fun hashCode(): Int {
            // The hash combines document, text and color with factor 31, counting a null document
            // as 0, so choices equal under equals below share a hash.
            return ((modelDoc?.hashCode() ?: 0) * 31 + text.hashCode()) * 31 + color.hashCode()
        }

        override fun equals(other: kotlin.Any?): Boolean {
            if (this === other) return true
            if (other !is DocumentChoice) return false
            if (this.modelDoc != other.modelDoc) return false
            if (this.text != other.text) return false
            if (this.color != other.color) return false
            return true
        }
    }
}
