/*
 * Holds a movie for a track, reading an optional clone file in place of srcFile when one is set.
 * init runs init_exe once, and so do isValid and data through it. init_exe closes any open movie
 * and opens a new one through loadMovie. loadMovie uses QuickTime when supported, then a
 * compatible file reader, and otherwise an empty movie. isAvailable accepts a QuickTime srcFile
 * directly and otherwise requires an existing clone; picking a file by dialog is refused.
 */
package com.telvifen.cubism.doc.animation.movie.track.resource

import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.util.log.AppLogger
import java.io.File
import java.io.FileNotFoundException
import jp.lanlanex.movie.core.Movie
import jp.lanlanex.movie.core.MovieException
import jp.lanlanex.movie.quicktime.QuickTime
import jp.lanlanex.util.DebugFlags
import app.text.Messages

/** QuickTimeクローン対応のCResorce_Linked  */
@SerializableClass
class CResource_Linked_QTClone<T> : ACResource_File<T> {
    /**
     * srcFileの代わりに読み込むクローンファイル。
     */
    @DontSerialize
    internal var cloneFile: File? = null

    /**
     * The open movie; it is closed by dispose and before each re-open in init_exe.
     */
    @DontSerialize
    @Transient
    internal var movie: Movie? = null


    /**
     * Set before loading. Exceptions from loadMovie propagate out of init_exe, leaving this true
     * and movie null.
     */
    @DontSerialize
    @Transient
    override var isInitialized = false
        internal set

    constructor()

    constructor(_srcFile: File, cloneFile: File) : super(_srcFile) {
        this.cloneFile = cloneFile
    }

    /**
     * isInitialized is reset only when a movie was open.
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
     * Can open the movie, and loadMovie exceptions reach the caller through init.
     */
    override val isValid: Boolean
        get() {
            init(TrackResourceContext.defaultContext)
            return this.movie != null
        }

    /**
     * For example, a non-QuickTime srcFile with cloneFile null gives false, even if srcFile
     * exists.
     */
    override val isAvailable: Boolean
        get() {
            if (super.isAvailable == false) {

                return false
            }

            if (QuickTime.isQuickTimeFile(this.srcFile)) {
                return true
            }

            return !(this.cloneFile == null || this.cloneFile!!.exists() == false)
        }

    @DontSerialize
    override val typeName: String
        get() {
            return "Movie/Sound"
        }

    override fun selectSrcFileWithDialog(context: TrackResourceContext): Boolean {
        AppLogger.error("not supported")

        return false
    }

    /**
     * isValid already runs init. When invalid and debug is off, the current movie value is
     * returned through an unchecked cast.
     */
    override val data: T
        get() {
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
     * movie is set to null before loadMovie because loadMovie returns any held movie; otherwise
     * the just-closed one would be returned.
     */
    override fun init_exe(context: TrackResourceContext) {
        this.isInitialized = true

        try {
            this.movie?.close()
        } catch (e: MovieException) {
            e.printStackTrace()
        }
        this.movie = null
        this.movie = loadMovie()
        // Reached only when loadMovie returned, so the load count tracks successful opens.
        this._cacheInfo.incrementDataLoadNo()
    }

    /**
     * クローンファイルが設定されている場合は、クローンファイルの方を読み込む。
     */
    fun loadMovie(): Movie {
        // FileNotFoundException and MovieException are rethrown as is, and any other Exception is
        // wrapped in a MovieException.
        try {
            if (this.movie != null) {

                return this.movie!!
            } else {
                // With both cloneFile and srcFile null, !! throws NullPointerException, which the
                // last catch wraps in a MovieException.
                val file = (if (this.cloneFile != null) this.cloneFile else this.srcFile)!!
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
                        // Unrecognized formats still yield a movie, so isValid reports true for
                        // them.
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
