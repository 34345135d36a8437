/*
 * Gathers the files a model3.json refers to (expressions, pose, physics, user data and motions) as
 * items for the viewer. create builds the project and runs load, which reads the references from
 * uiModel.project and turns each file into an item. Files that fail to load are logged, collected
 * and shown through the notifier instead of stopping the load. Paths are kept relative to the
 * model3.json folder, and resolve turns them back into files.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.Result
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.expression.OWExpressionMotionEditableEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion.MotionProjectEditor
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.physics.OWPhysicsEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.userData.OWUserDataEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.Cdi3Data
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync.OWData_MotionSync
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.UserNotifier
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.repository.LocalProjectRepository
import com.telvifen.util.log.AppLogger
import java.io.File

/**
 * model3.json の参照する設定ファイル (表情、ポーズ、物理演算、ユーザーデータ、モーション) をまとめたもの。
 */
class OWProject private constructor(
    val uiModel: UiModel,
    /** 表示名 (cdi3.json)。無ければ null */
    val cdi3: Cdi3Data?,
    val repository: LocalProjectRepository,
    private val notifier: UserNotifier,
    val model3JsonFile: File,
) {
    /** model3.json のあるフォルダ */
    val modelFolder: File = model3JsonFile.absoluteFile.parentFile

    /** 設定ファイルの名前と、model3.json からの相対パス */
    class FileInfo(var name: String, var file: String)

    /** 保存できる内容 */
    interface Savable {
        /**
         * An entry reports unsaved changes here; the pose entry clears it when save succeeds.
         */
        val isDirty: Boolean

        fun save()
    }

    /** 編集できるファイル (表情・ポーズ) */
    open class DocumentItem(val info: FileInfo, open val entry: Savable) {
        fun document(): Savable = entry
    }

    /** 読み込んで表示するだけのファイル (物理演算・ユーザーデータ) */
    open class HandleItem(val info: FileInfo, open val entry: Savable) {
        fun handle(): Savable = entry
    }

    /**
     * The overriding entry property narrows Savable to the concrete type, so callers get the entry
     * without a cast.
     */
    class ExpressionItem(info: FileInfo, override val entry: OWExpressionMotionEditableEntry) : DocumentItem(info, entry)

    class PoseItem(info: FileInfo, override val entry: OWPoseEditableEntry) : DocumentItem(info, entry)

    class PhysicsItem(info: FileInfo, override val entry: OWPhysicsEntry) : HandleItem(info, entry)

    class UserDataHandleItem(info: FileInfo, override val entry: OWUserDataEntry) : HandleItem(info, entry)

    enum class ExpressionResult { SUCCEED, DUPLICATED, FAILED }

    enum class PoseResult { SUCCEED, FAILED }

    /** 物理演算 (moc3 と組になる設定) */
    var mocItem: PhysicsItem? = null
        /**
         * Set only by load: null when the file is not referenced or failed to load.
         */
        private set

    var pose: PoseItem? = null
        /**
         * Replaced both by load and by createPose.
         */
        private set

    /**
     * Publicly settable; load leaves it untouched.
     */
    var motionSync: OWData_MotionSync? = null

    var userDataItem: UserDataHandleItem? = null
        private set

    val expressions: MutableList<ExpressionItem> = ArrayList()

    val expressionEntries: List<OWExpressionMotionEditableEntry> get() = expressions.map { it.entry }

    /** 新しい表情を置くフォルダ */
    val expressionDirectory: File get() = File(modelFolder, "expressions")

    /** 今あるポーズ (無ければ null) */
    val existingPose: PoseItem? get() = pose

    val motionProject = MotionProjectEditor(this)

    fun motionService(): MotionProjectEditor = motionProject

    /**
     * Worked out on each read from the pose, every expression and the motion project; physics and
     * user data are not counted.
     */
    val isDirty: Boolean
        get() = pose?.entry?.isDirty == true || expressions.any { it.entry.isDirty } || motionProject.isDirty

    /**
     * Duplicates are judged by display name only, not by file.
     */
    fun containsExpression(name: String): Boolean = expressions.any { it.info.name == name }

    /** [file] (model3.json からの相対パス) を絶対パスに */
    fun resolve(file: String): File = File(modelFolder, file)

    /** [file] を model3.json からの相対パスに ("/" 区切り) */
    fun relativize(file: File): String =
        file.absoluteFile.relativeToOrNull(modelFolder)?.invariantSeparatorsPath ?: file.absolutePath

    /**
     * 新しい表情を作って保存する。
     *
     * @param name 表情の名前
     * @param fileName ファイル名 (表情フォルダの中)
     */
    fun createExpression(name: String, fileName: String): ExpressionResult {
        // A name already in use returns DUPLICATED before anything is written.
        if (containsExpression(name)) return ExpressionResult.DUPLICATED
        val file = File(expressionDirectory, fileName)
        return try {
            val entry = OWExpressionMotionEditableEntry.create(this, FileInfo(name, relativize(file)))
            // Saved before being added, so a failed save leaves expressions unchanged and returns
            // FAILED.
            entry.save()
            expressions += ExpressionItem(entry.info, entry)
            ExpressionResult.SUCCEED
        } catch (e: Exception) {
            AppLogger.error("expression not created : $file", e)
            ExpressionResult.FAILED
        }
    }

    /**
     * 表情を加える (名前はファイル名から)。ファイルがあれば読み、無ければ空の表情にする。
     * 同じファイルの表情がすでにあればそれを返す。読めなければ null
     */
    fun addExpression(file: File): OWExpressionMotionEditableEntry? {
        // A match by absolute file returns the existing entry as it is, without marking it dirty.
        expressionEntries.firstOrNull { it.source.file.absoluteFile == file.absoluteFile }?.let { return it }
        // The name is the file name up to its first dot, made unique: face.exp3.json becomes face,
        // or face_2 when face is taken.
        val info = FileInfo(uniqueExpressionName(file.name.substringBefore(".")), relativize(file))
        // An existing file is loaded and marked dirty, or null is returned if it cannot be read. A
        // missing file becomes a new, unsaved entry.
        if (file.exists()) return loadExpression(info)?.also { it.markDirty() }
        return OWExpressionMotionEditableEntry.create(this, info).also { expressions += ExpressionItem(info, it) }
    }

    private fun uniqueExpressionName(base: String): String {
        if (!containsExpression(base)) return base
        // Counts up from 2 until a suffixed name is free: base_2, base_3 and so on.
        var i = 2
        while (containsExpression("${base}_$i")) i++
        return "${base}_$i"
    }

    /** 新しいポーズ (モデルの全パーツを1グループずつ) を作って保存する。前のポーズは置き換える */
    fun createPose(fileName: String): PoseResult {
        return try {
            // Name and relative path are both the given file name, so the file goes directly into
            // the model folder.
            val info = FileInfo(fileName, fileName)
            val entry = OWPoseEditableEntry.create(this, info)
            entry.save()
            // The old pose item is replaced only after the save has succeeded.
            pose = PoseItem(info, entry)
            PoseResult.SUCCEED
        } catch (e: Exception) {
            AppLogger.error("pose not created : $fileName", e)
            PoseResult.FAILED
        }
    }

    /** 保存の前に、表示用に読み込んだだけのファイルを model3.json と同じフォルダに揃える */
    fun prepareSave() {
        // Copies each entry's current name back into its FileInfo.
        expressions.forEach { it.info.name = it.entry.name }
    }

    /** 設定ファイルを読み直す (保存していない変更は捨てる) */
    fun update() {
        val missing = ArrayList<String>()
        load(missing)
        notifier.showMissingFiles(missing)
        // Runs after the missing files have been shown.
        uiModel.reset()
    }

    private fun load(missing: MutableList<String>) {
        // References come from uiModel.project, not from model3JsonFile; with no project or
        // references, nothing is cleared or loaded.
        val refs = uiModel.project?.model3JsonWrapper?.setting?.fileReferences ?: return
        // Expressions are cleared and reloaded. The pose, physics and user data are each
        // reassigned, becoming null when not referenced.
        expressions.clear()
        refs.expressions?.forEach { ref ->
            val info = FileInfo(ref?.name ?: return@forEach, ref.file ?: return@forEach)
            // loadExpression passes no list to tryLoad, so its failure is recorded here instead.
            if (loadExpression(info) == null) missing += info.file
        }
        pose = refs.poseFile?.let { path ->
            val info = FileInfo(path, path)
            tryLoad(info, missing) { PoseItem(info, OWPoseEditableEntry.load(this, info)) }
        }
        mocItem = refs.physicsFileName?.let { path ->
            val info = FileInfo(path, path)
            tryLoad(info, missing) { PhysicsItem(info, OWPhysicsEntry.load(this, info)) }
        }
        userDataItem = refs.userData?.let { path ->
            val info = FileInfo(path, path)
            tryLoad(info, missing) { UserDataHandleItem(info, OWUserDataEntry.load(this, info)) }
        }
        // Motions add to the same missing list.
        motionProject.load(refs.motions, missing)
    }

    private fun loadExpression(info: FileInfo): OWExpressionMotionEditableEntry? {
        // The entry is added to expressions only if it loaded.
        val entry = tryLoad(info, null) { OWExpressionMotionEditableEntry.load(this, info) } ?: return null
        expressions += ExpressionItem(info, entry)
        return entry
    }

    /**
     * Any exception from the loader is caught and logged; when a list is given, the relative path
     * is appended to it.
     */
    private fun <T> tryLoad(info: FileInfo, missing: MutableList<String>?, load: () -> T): T? =
        try {
            load()
        } catch (e: Exception) {
            AppLogger.warn("not loaded : ${info.file} ($e)")
            missing?.add(info.file)
            null
        }

    companion object {
        /**
         * model3.json の参照するファイルを読み込む。見つからない・読めないファイルは [notifier] で知らせ、
         * それ以外を読み込んだプロジェクトを返す。
         */
        fun create(
            uiModel: UiModel,
            cdi3: Cdi3Data?,
            repository: LocalProjectRepository,
            notifier: UserNotifier,
            model3JsonFile: File,
        ): Result<OWProject, Exception> {
            // Exceptions that escape the per-file handling, such as those from the constructor,
            // the motion load or the notifier, come back as Result.Error.
            return try {
                val project = OWProject(uiModel, cdi3, repository, notifier, model3JsonFile)
                val missing = ArrayList<String>()
                project.load(missing)
                notifier.showMissingFiles(missing)
                Result.Ok(project)
            } catch (e: Exception) {
                Result.Error(e)
            }
        }
    }
}
