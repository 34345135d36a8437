package com.telvifen.cubism.doc.animation.movie.track

/**
 * The entity of a sound track. A sound shows nothing on the canvas; the entity keeps the track in
 * the entity tree of its scene.
 */
class CMvTrack_JavaSoundTrack_Instance(override val source: CMvTrack_JavaSoundTrack_Source) : ICMvTrack_Instance(source.name)
