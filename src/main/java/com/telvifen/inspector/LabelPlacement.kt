package com.telvifen.inspector

/**
 * ラベルの配置方法
 */
enum class LabelPlacement {
	// 配置場所

	/** 左寄せ配置。 */
	LEFT_ALIGN,

	/** 右寄せ配置。 */
	RIGHT_ALIGN,

	/** 左&右は自動。 */
	AUTO,

	/** コンポーネント内で配置。 */
	IN_COMPONENT;

}
