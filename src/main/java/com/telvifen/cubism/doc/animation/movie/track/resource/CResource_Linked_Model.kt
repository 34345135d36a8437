/*
 * Loads a model source for a track by sharing one ModelFileInstance per file through
 * FileInstanceRegistry, creating and registering an instance when none exists for srcFile. init
 * runs init_exe once; isValid and data call init lazily, and reload runs init_exe again
 * regardless. init_exe registers the inner FileInstanceUser as a listener on the file instance.
 * When the file changes, that listener points srcFile at the new file, reloads and fires a reload
 * event. dispose removes the listener and closes the instance, and the companion's openFileDialog
 * supplies the model-file chooser used for selection.
 */
package com.telvifen.cubism.doc.animation.movie.track.resource

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.files.ExtendedFileLoadListener
import com.telvifen.cubism.doc.files.FileInstanceRegistry
import com.telvifen.cubism.doc.files.event.FileChangeEvent
import com.telvifen.cubism.doc.files.instance.FileInstance
import com.telvifen.cubism.doc.files.instance.ModelFileInstance
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger
import java.io.File
import java.io.FileNotFoundException
import javax.swing.filechooser.FileFilter
import jp.lanlanex.util.DebugFlags
import app.text.Messages

/**
 * リンクされたモデルファイルを読み込むリソースクラス。
 */
@SerializableClass
open class CResource_Linked_Model : ACResource_File<CModelSource> {
    /**
     * The same object is passed to addListener in init_exe and to removeListener in dispose, so
     * removal matches the registration.
     */
    @DontSerialize
    val fileInstanceUser = FileInstanceUser()

    /**
     * Null both before loading and after a missing file or a failed load; isValid and data depend
     * only on this being non-null.
     */
    @DontSerialize
    @Transient
    internal var loadedData: CModelSource? = null

    /**
     * Set at the start of init_exe even when loading then fails, so init does not retry a missing
     * or broken file; only reload, or dispose after a successful load, lets loading run again.
     */
    @DontSerialize
    @Transient
    override var isInitialized = false
        protected set

    /**
     * Reading this can load the file, because it calls init before checking loadedData.
     */
    override val isValid: Boolean
        get() {
            init(TrackResourceContext.defaultContext)
            return loadedData != null
        }

    @DontSerialize
    override val typeName: String
        get() {
            return "Model"
        }

    constructor()

    constructor(srcFile: File) : super(srcFile)

    /**
     * When canDispose refuses, nothing is released. Otherwise the registry instance for the
     * current srcFile is closed even if no data was held.
     */
    override fun dispose(disposeOnlyIfNotUsing: Boolean) {
        if (!canDispose(disposeOnlyIfNotUsing)) {

            return
        }

        // isInitialized is reset only when data was held, so after a failed load a later init
        // still returns early.
        if (loadedData != null) {
            loadedData = null
            isInitialized = false
        }

        // The lookup uses srcFile as it is now, so after a change through onFileChanged it finds
        // the instance for the new path.
        val file = FileInstanceRegistry.findTypedByFile<ModelFileInstance>(this.srcFile)
        if (file != null) {
            file.removeListener(this.fileInstanceUser)
            file.close(true)
        }
    }

    /**
     * Loads on first access. If still invalid, debug builds throw with isInitialized appended to
     * the message; otherwise the !! below throws NullPointerException.
     */
    override val data: CModelSource
        get() {
            if (this.loadedData == null) {
                init(TrackResourceContext.defaultContext)
            }

            if (!this.isValid) {
                if (DebugFlags.isEnabled()) {
                    throw RuntimeException(Messages.translate("CUBI-1377") + this.isInitialized)
                }
            }

            return this.loadedData!!
        }

    override fun init(context: TrackResourceContext) {
        if (this.isInitialized) {
            return
        }

        init_exe(context)
    }

    /**
     * loadedData is cleared first so a failed reload leaves no stale model behind.
     */
    protected override fun init_exe(context: TrackResourceContext) {
        this.isInitialized = true
        this.loadedData = null

        // srcFile must be set, since !! throws on null. A missing file ends quietly with
        // loadedData null.
        if (this.srcFile!!.exists() == false) {
            // ファイルが見つからない場合

            return
        }

        AppLogger.debug("init_exe")

        try {
            val srcFile = this.srcFile!!
            // Reusing a registered instance lets several resources linked to the same file share
            // one loaded model.
            var file = FileInstanceRegistry.findTypedByFile<ModelFileInstance>(srcFile)
            if (file == null) {
                if (!srcFile.exists()) {
                    throw FileNotFoundException(srcFile.absolutePath)
                }

                file = ModelFileInstance()
                file.loadFile(srcFile)
                // The instance is registered before verifyNoDuplicates so the check includes it. A
                // failure there is only shown in an information dialog, and loading continues.
                FileInstanceRegistry.instances.add(file)

                // ファイル多重チェック
                try {
                    FileInstanceRegistry.verifyNoDuplicates()
                } catch (ex: Throwable) {
                    ex.printStackTrace()

                    val format = String.format(Messages.translate("CUB3-1255"), ex.message)
                    UUOption.showInformationOnFrame(format)
                }
            }

            this.loadedData = (file as ModelFileInstance).modelSource

            file.addListener(this.fileInstanceUser)

            setCacheReloaded()
        } catch (ex: Throwable) {
            ex.printStackTrace()

            this.loadedData = null
        }
    }

    /**
     * Bypasses the isInitialized guard, then notifies users through fireReloadEvent.
     */
    override fun reload(context: TrackResourceContext) {
        init_exe(context)
        fireReloadEvent()
    }

    /**
     * Returns false on cancel or a nonexistent file, leaving srcFile unchanged. A new file is not
     * loaded here, and once initialized only reload will read it, because init returns early.
     */
    override fun selectSrcFileWithDialog(context: TrackResourceContext): Boolean {
        val selectedFile: File = openFileDialog(context.frame, this.srcFile, this.dialogTitle) ?: return false

        if (!selectedFile.exists()) {
            return false
        }

        this.srcFile = selectedFile
        return true
    }

    companion object {
        /**
         * Starts in the current file's folder when it has a parent. A null result means nothing
         * was chosen, and selectSrcFileWithDialog treats it that way.
         */
        fun openFileDialog(frame: CFrame?, currentFile: File?, dialogTitle: String): File? {
            val fileChooser: FileChooser = FileChooser.create()

            fileChooser.addFilters(AppContext.modelFileFilters())
            fileChooser.addFilter(AppContext.modelFileFilters().get(0) as FileFilter)
            fileChooser.title = dialogTitle

            if (currentFile != null) {
                val parent = currentFile.parentFile
                if (parent != null) {
                    fileChooser.currentDirectory = parent
                }
            }

            return fileChooser.showOpenDialog(frame)
        }
    }

    /**
     * Inner class so it can reassign the owning resource's srcFile and call its init_exe.
     */
    inner class FileInstanceUser : ExtendedFileLoadListener<CModelSource> {
        /**
         * Only recorded by onFileLoaded; nothing in this class reads it.
         */
        var cacheEntry: FileInstance<CModelSource>? = null
            private set

        override fun onFileLoaded(cacheEntry: FileInstance<CModelSource>?) {
            this.cacheEntry = cacheEntry
        }

        /**
         * srcFile must be updated before init_exe so the registry lookup and loading use the
         * changed file.
         */
        override fun onFileChanged(e: FileChangeEvent) {
            AppLogger.info("e : $e")

            // 参照更新
            this@CResource_Linked_Model.srcFile = e.currentFile
            init_exe(TrackResourceContext.defaultContext)

            // 新しいモデルに変更されたことを通知
            fireReloadEvent()
        }
    }
}
