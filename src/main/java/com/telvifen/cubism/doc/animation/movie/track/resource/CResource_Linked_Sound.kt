/*
 * Holds a movie opened from srcFile for sound tracks and loads it lazily through init, isValid or
 * data. init_exe closes any previous movie, skips a missing file and opens through loadMovie with
 * the same QuickTime, compatible-file or empty-movie fallback. It swallows every failure, leaving
 * movie null. selectSrcFileWithDialog lets the user pick a sound file, and dispose closes the
 * movie.
 */
package com.telvifen.cubism.doc.animation.movie.track.resource

import com.telvifen.cubism.AppContext
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.ui.window.FileChooser
import java.io.File
import java.io.FileNotFoundException
import javax.swing.filechooser.FileFilter
import jp.lanlanex.movie.core.Movie
import jp.lanlanex.movie.core.MovieException
import jp.lanlanex.movie.quicktime.QuickTime
import jp.lanlanex.util.DebugFlags
import app.text.Messages

@SerializableClass
class CResource_Linked_Sound<T> : ACResource_File<T> {
    /**
     * ムービーへの参照。
     */
    @DontSerialize
    @Transient
    internal var movie: Movie? = null

    /**
     * Set at the start of init_exe and kept after a failure, so init does not retry until reload
     * or a dispose that closed a movie.
     */
    @DontSerialize
    @Transient
    override var isInitialized: Boolean = false
        internal set

    constructor()

    constructor(_srcFile: File) : super(_srcFile)

    @DontSerialize
    override val typeName: String
        get() {
            return "Movie/Sound"
        }

    /**
     * Calling this can open the file, since it runs init first.
     */
    override val isValid: Boolean
        get() {
            init(TrackResourceContext.defaultContext)

            return this.movie != null
        }

    /**
     * A QuickTime srcFile counts as available; otherwise srcFile must be non-null and exist.
     */
    override val isAvailable: Boolean
        get() {
            if (super.isAvailable == false) {

                return false
            }

            if (QuickTime.isQuickTimeFile(this.srcFile)) {
                return true
            }

            return !(this.srcFile == null || this.srcFile!!.exists() == false)
        }

    /**
     * isInitialized is reset only when a movie was open, so a failed load stays marked as
     * initialized.
     */
    override fun dispose(disposeOnlyIfNotUsing: Boolean) {
        if (!canDispose(disposeOnlyIfNotUsing)) {

            return
        }

        if (this.movie != null) {
            try {
                this.movie!!.close()
            } catch (e: MovieException) {
                e.printStackTrace()
            }

            this.movie = null
            this.isInitialized = false
        }
    }

    /**
     * ウィンドウを表示して音声ファイル選択
     *
     * @param context
     *
     * @return
     */
    override fun selectSrcFileWithDialog(context: TrackResourceContext): Boolean {
        // The chooser opens in srcFile's folder when there is one. Cancel or a nonexistent choice
        // returns false with srcFile unchanged, and the chosen file is not loaded here.
        val fileChooser: FileChooser = FileChooser.create()

        fileChooser.addFilters(AppContext.soundFileFilters())
        fileChooser.addFilter(AppContext.soundFileFilters().get(0) as FileFilter)
        fileChooser.title = this.dialogTitle

        if (this.srcFile != null && this.srcFile!!.getParentFile() != null) {
            fileChooser.currentDirectory = this.srcFile!!.getParentFile()
        }

        val selectedFile: File = fileChooser.showOpenDialog(context.frame) ?: return false

        if (!selectedFile.exists()) {
            return false
        }

        this.srcFile = selectedFile
        return true
    }

    /**
     * By the time the explicit init runs, isValid has already called init, so it returns early. In
     * debug builds an invalid resource throws.
     */
    override val data: T
        get() {
            if (!this.isValid) {
                init(TrackResourceContext.defaultContext)
            }

            if (!this.isValid) {
                if (DebugFlags.isEnabled()) {
                    throw RuntimeException(Messages.translate("CUBI-1377") + this.isInitialized)
                }
            }

            return this.movie as T
        }

    override fun init(context: TrackResourceContext) {
        if (this.isInitialized) {
            return
        }

        init_exe(context)
    }

    /**
     * Unlike the clone resource, every Throwable is caught here, so a failure only leaves movie
     * null.
     */
    protected override fun init_exe(context: TrackResourceContext) {
        this.isInitialized = true

        try {
            this.movie?.close()
        } catch (e: MovieException) {
            e.printStackTrace()
        }
        // Clearing movie before loadMovie is needed because loadMovie returns any movie still
        // held.
        this.movie = null

        try {
            // A missing file leaves movie null and does not advance the load count.
            if (this.srcFile!!.exists() == false) {
                this.movie = null
                return
            }

            this.movie = loadMovie()
            // Incremented only after a successful open.
            this._cacheInfo.incrementDataLoadNo()
        } catch (ex: Throwable) {
            ex.printStackTrace()
            this.movie = null
        }
    }

    fun loadMovie(): Movie {
        // Returns the held movie if any. FileNotFoundException and MovieException pass through,
        // and other Exceptions are wrapped in MovieException.
        try {
            if (this.movie != null) {

                return this.movie!!
            } else {
                // srcFile must be non-null; otherwise !! throws NullPointerException, which is
                // wrapped as a MovieException.
                val file = (if (this.srcFile != null) this.srcFile else this.srcFile)!!
                if (file.exists()) {
                    System.out.printf("load movie : %s\n", file.absolutePath)

                    if (QuickTime.isSupported()) {
                        return jp.lanlanex.movie.quicktime.QuickTimeLoader.open(file)
                    } else if (jp.lanlanex.movie.core.file.MovieFile.isCompatible(file)) {
                        return jp.lanlanex.movie.core.file.FileMovie(
                            jp.lanlanex.movie.core.file.MovieFile.open(
                                file.toURI().toURL(), true
                            )
                        )
                    } else {
                        // Unrecognized formats yield an empty movie rather than a failure.
                        return jp.lanlanex.movie.core.empty.EmptyMovie()
                    }
                } else {
                    throw FileNotFoundException(file.absolutePath)
                }
            }
        } catch (e: FileNotFoundException) {
            throw e
        } catch (e: MovieException) {
            // 例外を継承。
            throw (e)
        } catch (e: Exception) {
            // 例外を継承。
            throw (MovieException(e))
        }
    }

    /**
     * Re-opens the movie without calling fireReloadEvent.
     */
    override fun reload(context: TrackResourceContext) {
        init_exe(context)
    }
}
