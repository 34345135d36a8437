/*
 * Turns a ResolutionImageSet into a theme-tinted CIcon by passing it to
 * HiDPIUtils.createFilteredIcon with a ThemeImageFilter. The filter parameter is read from
 * FlatLaFCommon.theme on every call, and the get-prefixed functions only delegate to the plain
 * ones.
 */
package com.telvifen.ui.FlatLaF.component

import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.graphics.filter.ThemeImageFilter
import com.telvifen.type.CIcon
import com.telvifen.ui.FlatLaF.FlatLaFCommon

object FlatLaFIcons {
	fun darkFilteredIcon(images: ResolutionImageSet): CIcon {
		return HiDPIUtils.createFilteredIcon(images, ThemeImageFilter(FlatLaFCommon.theme.darkIconFilterParameter()))
	}

	fun lightFilteredIcon(images: ResolutionImageSet): CIcon {
		return HiDPIUtils.createFilteredIcon(images, ThemeImageFilter(FlatLaFCommon.theme.lightIconFilterParameter()))
	}

	fun getDarkFilteredIcon(images: ResolutionImageSet): CIcon = darkFilteredIcon(images)

	fun getLightFilteredIcon(images: ResolutionImageSet): CIcon = lightFilteredIcon(images)
}
