/*
 * Turns menu command strings from an OWViewer into actions on its document, project and workspace.
 * Most commands forward straight to the document or workspace. Adding an expression opens a
 * two-field dialog, and the same validator that checks that dialog also picks a free default name.
 * Loading motions imports the chosen files into the model folder before the document registers
 * them. Checking differences picks a second model, prompting only when there is more than one, and
 * opens the comparison on the UI thread.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor.CursorTrackingWindowBuilder
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.OWProject.ExpressionResult
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.OWProject.PoseResult
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.validation.NameValidator
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.a.DifferenceViewer
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWData_ModelSDK
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.tracking.MouseTrackingDialog
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.tracking.OWTrackingSource
import com.telvifen.type.CColor
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.FileChooser
import com.telvifen.ui.window.colorChooser.CColorChooser
import com.telvifen.util.UUOption
import com.telvifen.util.UUOption.LabelList as MultiDialogParam
import com.telvifen.util.UUOption.ShowMultiInputWithValidatorSettings as MultiInputSettings
import com.telvifen.util.UUOption.ShowMultiInputWithValidatorSettings.Item as MultiInputItem
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import jp.lanlanex.ui.event.ColorChangeEvent
import java.awt.Component
import java.io.File
import javax.swing.JList
import javax.swing.ListCellRenderer

class OWCommandHandler(val viewer: OWViewer) {

	/**
	 * The when has no else branch, so an unrecognised command string is ignored without any error.
	 */
	fun handleCommand(command: String) {
		when (command) {
			"CMD_ADD_EXPR" -> addExpression()
			"CMD_ADD_POSE" -> addPose()
			"CMD_MOUSE_TRACKING_SETTING" -> openMouseTrackingDialog()
			"CMD_LOAD_MOTION_FOR_EXPR" -> loadMotionForExpression()
			"CMD_TRANSLUCENT_BACKGROUND" -> viewer.setTranslucentBackground(viewer.context.translucentItem.isSelected())

			"CMD_EXPORT_POSE" -> exportPose()
			"CMD_EXPORT_PROJECT" -> exportProject()
			"CMD_EXPORT_MODEL3_JSON" -> exportModel3Json()
			"CMD_EXPORT_ALL_EXPR" -> exportAllExpressions()

			"CMD_DEFAULT_PARAMETER_VALUE" -> resetDefaultParameters()
			"CMD_STOP_ANIMATION" -> stopAnimation()

			"CMD_CHECK_DIFF" -> checkDiff()
			"CMD_BACKGROUND_COLOR" -> changeBackgroundColor()
		}
	}

	private fun openMouseTrackingDialog() {
		// The dialog is cached in the viewer's window map under a fixed key. An existing dialog is
		// only brought forward, and a new one is built only when the key is empty.
		var dialog = viewer.windowMap["OW_MOUSE_TRACKING_DIALOG"] as CWindow?
		dialog?.requestFocus()
		if (dialog == null) {
			val source = OWTrackingSource(viewer.document)
			dialog = CursorTrackingWindowBuilder(source, MouseTrackingDialog(viewer)).build()
			viewer.windowMap["OW_MOUSE_TRACKING_DIALOG"] = dialog
		}
	}

	private fun changeBackgroundColor() {
		// The chooser works on a copy of the current color, and applyPickedColor applies each
		// change while the dialog is open. If show returns null, the copy is applied instead of a
		// picked color.
		val copy = viewer.context.workspace.currentBackgroundColor.reflectCopy()

		CColorChooser.show(
			(viewer.context.cxRoot as CFrame).jFrame,
			Messages.translate("CUBI-0448"),
			copy
		) { applyPickedColor(this, it) }
		?. let { viewer.context.workspace.setBackgroundColorForNormalMode(it) }
		?: viewer.context.workspace.setBackgroundColorForNormalMode(copy)
	}

	private fun resetDefaultParameters() {
		// When no model is loaded, the parameter reset is skipped, but the mouse motion is still
		// cleared.
		viewer.document.modelData?.setDefaultParameterValue()
		viewer.context.workspace.clearMouseMotion()
	}

	private fun stopAnimation() {
		viewer.document.playback.timeline.stop()
		viewer.document.playback.timeline.reset()
	}

	private fun exportProject() {
		// This command does nothing in this viewer.
	}

	private fun exportModel3Json() {
		viewer.document.exportModel3Json()
	}

	private fun exportAllExpressions() {
		viewer.document.exportAllExpressions()
	}

	private fun exportPose() {
		viewer.document.exportPose()
	}

	private fun addExpression() {
		// Without a project there is nowhere to put the expression, so the command does nothing.
		val project = viewer.document.project ?: return
		// The defaults come from createUniqueExpressionName, so they already pass
		// expressionValidator when the dialog opens.
		val (defaultPrefix, defaultFileName) = createUniqueExpressionName()
		val items = arrayOf(
			MultiInputItem(Messages.translate("CUB3-0324"), defaultPrefix, ".exp3.json"),
			MultiInputItem(Messages.translate("CUB3-1771"), defaultFileName, "")
		)
		val settings = MultiInputSettings(
			title = Messages.translate("CUB3-1772"),
			message = Messages.translate("CUB3-2689"),
			items = items.asList(),
			defaultWidth = 360,
			validator = ::expressionValidator
		)

		// A null result means the dialog was cancelled.
		val results = UUOption.promptMultiInput(settings)
			?: return

		// The first field shows ".exp3.json" only as a trailing label, so the suffix is added
		// here. For example, "expression1" becomes "expression1.exp3.json", which is passed as the
		// expression name, while the second field is passed as the file name.
		val expressionName = results[0] + ".exp3.json"
		val fileName = results[1]
		val owProject = project.owProject
		if (owProject.createExpression(fileName, expressionName) == ExpressionResult.SUCCEED) {
			viewer.context.refreshAll()
		} else {
			AppLogger.error("Failed to create new expression.")
		}
	}

	private fun createUniqueExpressionName(): Pair<String, String> {
		// The useExtension setting decides whether the default second field also ends in
		// ".exp3.json".
		val usePrefix = viewer.context.useExtension.isSelected
		var index = 0
		// Counts up from 1 until a candidate validates. If expression1.exp3.json already exists on
		// disk or among the entries, expression2 is tried next. The throwaway MultiDialogParam(2)
		// receives error texts that are never shown.
		while (true) {
			index++
			val name = "expression$index"
			val fileName = name + if (usePrefix) ".exp3.json" else ""
			if (expressionValidator(listOf(name, fileName), MultiDialogParam(2)))
				return name to fileName
		}
	}

	private fun expressionValidator(values: List<String>, labels: MultiDialogParam): Boolean {
		var success = true
		// This assumes a project is loaded, and the !! throws otherwise. addExpression returns
		// early before reaching here.
		val projectInfo = viewer.document.project!!.owProject
		// A valid name is rejected if its .exp3.json file already exists in the expression
		// directory or is already the source of an entry. An invalid name is mapped to a blank or
		// disallowed-character message.
		val prefix = NameValidator.validate(values[0]).fold({
			val file = File(projectInfo.expressionDirectory, values[0] + ".exp3.json")
			if (file.exists() || projectInfo.expressionEntries.any { it.source.file == file }) {
				success = false
				Messages.translate("CUB3-1769")
			} else {
				""
			}
		}, {
			success = false
			when (it) {
				NameValidator.NameValidationError.BLANK -> Messages.translate("CUB3-2685")
				NameValidator.NameValidationError.DISALLOWED_CHARACTER -> Messages.translate("CUB3-2687")
			}
		})

		// The second field is rejected when blank or when the project already has an expression by
		// that name.
		val suffix = if (values[1].isBlank()) {
			success = false
			Messages.translate("CUB3-2686")
		} else if (projectInfo.containsExpression(values[1])) {
			success = false
			Messages.translate("CUB3-1769")
		} else {
			""
		}

		// An empty string clears a field's message. The texts follow the same order as the dialog
		// fields.
		labels.setTexts(listOf(prefix, suffix))
		return success
	}

	private fun addPose() {
		val project = viewer.document.project ?: return
		// Check if pose file already exists.
		val isValid = if (project.owProject.existingPose == null) true else {
			UUOption.confirmYesNoOnFrame(Messages.translate("CUB3-1773"))
		}
		if (!isValid) return

		// The pose file is named after the model3 file. For example, "model" gives
		// "model.pose3.json".
		val fileName = project.getModel3JsonNameWithoutExtension() + ".pose3.json"
		if (project.owProject.createPose(fileName) == PoseResult.SUCCEED) {
			viewer.context.refreshAll()
		} else {
			AppLogger.error("Failed to create new pose.")
		}
	}

	private fun loadMotionForExpression() {
		FileChooser.new().also {
			it.setFilters(AppContext.factory.motionFilter)
			it.setFileFilter(AppContext.factory.motionFilter)
			it.setCurrentDirectory(null)

			// A null selection means the chooser was cancelled.
			val selectedFiles = it.show()

			if (selectedFiles == null)
				return

			val filteredFiles = selectedFiles.toList()
			// This throws if the document has no model folder.
			val modelFolder = viewer.document.modelFolder!!
			val importedFiles = ModelImporter.importFiles(
				modelFolder,
				filteredFiles,
				"expressions"
			)
			// If any imported file's relative name cannot be resolved, getOrThrow throws before
			// finish and addExpressions run.
			val motions = importedFiles.map { file -> NameValidator.relativeName(modelFolder, file).getOrThrow() }
			ModelImporter.finish(motions, true)
			viewer.document.addExpressions(importedFiles)
		}
	}

	private fun checkDiff() {
		// The name may be null, in which case String.format inserts "null" into the prompt.
		val currentName = viewer.document.project?.windowTitleShorName
		val models = viewer.document.selectedModels
			?: return
		val candidates = models.toList()
		if (candidates.isEmpty()) return

		// With a single candidate the prompt is skipped. A null choice from the prompt ends the
		// command.
		val secondary =
			if (candidates.size == 1) candidates.single()
			else UUOption.promptChoice(
				String.format(Messages.translate("CUB3-2079"), currentName),
				Messages.translate("CUB3-2080"),
				candidates,
				-1,
				true,
				BoundsKeyManager.Key.OWViewerCtrl_3,
				object : ListCellRenderer<OWDocument> {
					// One label is reused and re-texted for every cell rather than built per row.
					private val label = CLabel().apply {
						setFontSize(14)
						setMarginInt(4)
						setOpaque(true)
					}

					override fun getListCellRendererComponent(
						list: JList<out OWDocument>?,
						value: OWDocument?,
						index: Int,
						isSelected: Boolean,
						cellHasFocus: Boolean
					): Component {
						// "--" is shown for a document that has no project.
						label.setText(value?.project?.windowTitleShorName ?: "--")
						return label.getJComponent()
					}
				}
			)
			?: return

		UiThreads.invokeNowOrLater {
			// Both sides must be OWData_ModelSDK. If either is not, no difference window opens.
			val left = viewer.document.modelData as? OWData_ModelSDK ?: return@invokeNowOrLater
			val right = secondary.modelData as? OWData_ModelSDK ?: return@invokeNowOrLater
			DifferenceViewer(left, right)
		}
	}

	companion object {
		/**
		 * Runs for each color change while the chooser is open. A value that is not a CColor is
		 * ignored.
		 */
		private fun applyPickedColor(viewer: OWCommandHandler, it: ColorChangeEvent) {
			(it.value as? CColor)?.let {
				viewer.viewer.context.workspace.setBackgroundColorForNormalMode(it)
			}
		}
	}
}
