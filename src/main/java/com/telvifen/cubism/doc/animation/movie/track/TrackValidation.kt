/*
 * Unlinked sources always pass; linked ones pass only when their resource reference is valid.
 */
@file:JvmName("TrackValidation")

package com.telvifen.cubism.doc.animation.movie.track

fun isSourceValid(source: ICMvTrack_Source) : Boolean{
	if(source !is ICMvTrack_Linked<*>){
		return true
	}

	return (source as ICMvTrack_Linked<*>).resourceRef.isValid
}
