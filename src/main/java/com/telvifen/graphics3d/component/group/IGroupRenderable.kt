package com.telvifen.graphics3d.component.group

/**
 * 子孫をまとめて一枚に描けるエンティティ（[com.telvifen.graphics3d.component.GGroupRenderer] を付けて
 * オフスクリーンで合成する対象）。
 */
interface IGroupRenderable
