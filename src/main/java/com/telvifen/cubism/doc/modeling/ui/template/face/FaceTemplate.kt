/*
 * Builds a fixed face template: FaceTemplate holds an ordered list of PartGroup objects, and the
 * companion's create fills it with one group per face part. Each group carries color, position,
 * lightness, stroke, weight and shade rules. Groups refer to one another only by name string, so
 * the names passed to PartGroup must match exactly the ones given to PositionRule,
 * RelativeLightnessRule, WeightFactory and HairRef. Callers get the groups through asList, which
 * returns the list itself rather than a copy, so changes made through it reach the template.
 */
package com.telvifen.cubism.doc.modeling.ui.template.face

import com.telvifen.cubism.doc.modeling.ui.template.weight.BlurFilter
import com.telvifen.cubism.doc.modeling.ui.template.weight.ColorRangeRule
import com.telvifen.cubism.doc.modeling.ui.template.weight.HairRef
import com.telvifen.cubism.doc.modeling.ui.template.weight.MaxCompositeRule
import com.telvifen.cubism.doc.modeling.ui.template.weight.PositionRule
import com.telvifen.cubism.doc.modeling.ui.template.weight.RangeSpec
import com.telvifen.cubism.doc.modeling.ui.template.weight.RelativeLightnessRule
import com.telvifen.cubism.doc.modeling.ui.template.weight.Stroke2
import com.telvifen.cubism.doc.modeling.ui.template.weight.Weight
import com.telvifen.cubism.doc.modeling.ui.template.weight.WeightFactory

/**
 * 顔パーツテンプレート
 */
class FaceTemplate : PartSource() {

	fun reset(){

	}

	// PartSource prop ////////////////////////////////////
	val parts: ArrayList<PartGroup> = ArrayList()


	/**
	 * Satisfies PartSource with the same ArrayList that create appends to, so callers see the
	 * groups in the order they were added.
	 */
	override fun asList(): MutableList<PartGroup> {
		return parts
	}

	// Inner Class ////////////////////////////////////////
	companion object {
		/**
		 * Each PartGroup is appended to face.parts right after it is built and before its rules
		 * are added. This works because the list keeps the reference, so rules added later through
		 * part still land in the listed group. Every name a rule refers to belongs to a group
		 * appended earlier in this method, and there are 16 groups in all.
		 */
		fun create(): FaceTemplate {
			val face = FaceTemplate()
			// The four skin rules share the label and their last three arguments and differ only
			// in the first three numbers, so retuning one variant means editing just that row.
			val skinHRule  = ColorRangeRule("Skin Color", 25f ,   0.2f, 0.8f, 16f, 0.2f, 0.2f)
			val skinHRule2 = ColorRangeRule("Skin Color", 25f ,   0.5f, 0.4f, 16f, 0.2f, 0.2f)
			val skinEHRule = ColorRangeRule("Skin Color", 25f ,  0.35f, 0.0f, 16f, 0.2f, 0.2f)
			val skinWHRule = ColorRangeRule("Skin Color", 340f , 0.05f, 0.87f, 16f, 0.2f, 0.2f)

			// Only the composite is attached, and only to the Face group; none of the four single
			// rules is added to any group on its own.
			val skinRule = MaxCompositeRule(arrayOf(skinHRule, skinEHRule, skinHRule2, skinWHRule))

			val hairRule = ColorRangeRule("Hair Color", 0f, 0f, 0f, 180f, 1f, 1f)

			// part is reassigned for each group, so each part.add applies to the group most
			// recently created above it.
			var part: PartGroup
			var range:RangeSpec
			var faceWeights: WeightFactory

			// 顔
			part = PartGroup("Face")              // 輪郭
			face.parts.add(part)
			part.add(skinRule)
			// One RangeSpec and one WeightFactory, both built for "Face", serve every group below;
			// all withRange and faceWeights calls go through these two instances.
			range = RangeSpec("Face")
			faceWeights = WeightFactory("Face")

			// 目 : 眼白
			part = PartGroup("EyeWhiteL")
			face.parts.add(part)
			part.add(PositionRule.inside("Face"))
			part.add(RelativeLightnessRule.lighterThan("Face"))
			part.add(Stroke2(range.withRange(0.30f, 0.20f), range.withRange(0.30f, 0.25f)))  // 目座標要検討
			part.add(faceWeights.paleThan(0.03f))
			part.add(Weight.shade(0.5f))

			// This factory is built after EyeWhiteL exists and is used by EyeWhiteR's sameAs,
			// which pairs the right eye white to the left one. eyeRange and eyeLashesRange follow
			// the same pattern for the eyeballs and lashes.
			val eyeWhiteLRange = WeightFactory("EyeWhiteL")

			// 目 : 眼白
			part = PartGroup("EyeWhiteR")
			face.parts.add(part)
			part.add(PositionRule.inside("Face"))
			part.add(RelativeLightnessRule.lighterThan("Face"))
			// Right-side groups place themselves against their left counterpart through leftOf, so
			// the left group of each pair must keep its exact name for these lookups to resolve.
			part.add(PositionRule.leftOf("EyeWhiteL", range.withRange(0.30f, 0.30f)))
			part.add(Stroke2(range.withRange(0.30f, 0.20f), range.withRange(0.30f, 0.25f)))  // 目座標要検討
			part.add(faceWeights.paleThan(0.03f))
			part.add(eyeWhiteLRange.sameAs(0.10f))

			part.add(Weight.shade(0.5f))


			// 目 : 瞳
			part = PartGroup("EyeBallL")
			face.parts.add(part)
			part.add(PositionRule.inside("EyeWhiteL"))
			part.add(RelativeLightnessRule.lighterThan("EyeWhiteL"))
			// The eye rules come from addEyeParts, which EyeBallR also uses, so both eyeballs get
			// the same stroke, darkness weight and blur.
			addEyeParts(range, faceWeights, part)
			part.add(Weight.shade(0.5f))
			part.add(Weight.shade(0.5f, 1f))

			val eyeRange = WeightFactory("EyeBallL")

			// 目 : 瞳
			part = PartGroup("EyeBallR")
			face.parts.add(part)
			part.add(PositionRule.inside("EyeWhiteR"))
			part.add(RelativeLightnessRule.lighterThan("EyeWhiteR"))
			part.add(PositionRule.leftOf("EyeBallL", range.withRange(0.30f, 0.3f)))
			// Here sameAs is added before the shared eye rules, whereas EyeBallL gets the shared
			// rules directly after its lightness rule.
			part.add(eyeRange.sameAs(0.10f))
			addEyeParts(range, faceWeights, part)
			part.add(Weight.shade(0.5f))
			part.add(Weight.shade(0.5f, 1f))


			//　睫毛
			part = PartGroup("EyeLashesL")
			face.parts.add(part)
			part.add(PositionRule.inside("EyeWhiteL", range.withRange(0.2f, +0.0f)))
			part.add(PositionRule.above("EyeWhiteL", range.withRange(0.2f, 0.2f)))
			part.add(RelativeLightnessRule.lighterThan("EyeBallL"))
			part.add(Stroke2(range.withRange(0.3f, 0.2f), range.withRange(0.2f, 0.2f)))
			part.add(faceWeights.darkerThan(0.3f))
			part.add(Weight.shade(0.5f))
			part.add(Weight.shade(0.5f, 1f))
			val eyeLashesRange = WeightFactory("EyeLashesL")

			part = PartGroup("EyeLashesR")
			face.parts.add(part)
			part.add(PositionRule.inside("EyeWhiteR", range.withRange(0.2f, +0.0f)))
			part.add(PositionRule.above("EyeWhiteR", range.withRange(0.2f, 0.2f)))
			part.add(RelativeLightnessRule.lighterThan("EyeBallR"))
			part.add(PositionRule.leftOf("EyeBallL", range.withRange(0.3f, 0.3f)))
			part.add(Stroke2(range.withRange(0.3f, 0.2f), range.withRange(0.2f, 0.2f)))
			part.add(faceWeights.darkerThan(0.3f))
			part.add(eyeLashesRange.sameAs(0.10f))
			part.add(Weight.shade(0.5f))
			part.add(Weight.shade(0.5f, 1f))

			// 眉
			part = PartGroup("EyeBrowL")
			face.parts.add(part)
			part.add(PositionRule.inside("Face"))
			part.add(RelativeLightnessRule.lighterThan("Face"))
			// EyeBrowL positions itself against the right eyeball, while EyeBrowR below uses
			// leftOf on EyeBrowL.
			part.add(PositionRule.rightOf("EyeBallR", range.withRange(0.3f, 0.3f)))
			part.add(PositionRule.above("EyeLashesL", range.withRange(0.2f, 0.3f)))
			part.add(Stroke2(range.withRange(0.3f, 0.2f), range.withRange(0.1f, 0.2f)))
			part.add(faceWeights.darkerThan(0.3f))
			part.add(Weight.shade(0.5f))
			part.add(Weight.shade(0.5f, 1f))

			// 眉
			part = PartGroup("EyeBrowR")
			face.parts.add(part)
			part.add(PositionRule.inside("Face"))
			part.add(RelativeLightnessRule.lighterThan("Face"))
			part.add(PositionRule.leftOf("EyeBrowL", range.withRange(0.3f, 0.3f)))
			part.add(PositionRule.above("EyeLashesR", range.withRange(0.2f, 0.3f)))
			part.add(Stroke2(range.withRange(0.3f, 0.2f), range.withRange(0.1f, 0.2f)))
			part.add(faceWeights.darkerThan(0.3f))
			part.add(Weight.shade(0.5f))
			part.add(Weight.shade(0.5f, 1f))

			// 左目 : 瞼
			part = PartGroup("EyeLidL", false)
			face.parts.add(part)
			part.add(PositionRule.below("EyeBrowL", range.withRange(0.01f)))
			// withAnchor is applied to the rule that above returns, so only this rule uses
			// NORTH_OF_CURRENT, not the below rule before it.
			part.add(PositionRule.above("EyeLashesL", range.withRange(0.01f)).withAnchor(PositionRule.Anchor.NORTH_OF_CURRENT))
			part.add(PositionRule.leftOf("EyeLashesL"))
			part.add(RelativeLightnessRule.lighterThan("EyeBallL"))
			part.add(RelativeLightnessRule.darkerThan("EyeLashesL"))
			part.add(PositionRule.rightOf("EyeBallR", range.withRange(0.3f, 0.3f)))
			part.add(Stroke2(range.withRange(0.3f, 0.2f), range.withRange(0.2f, 0.2f)))
			part.add(faceWeights.sameAs(0.5f))
			part.add(Weight.shade(0.5f))
			// The lid and mouth groups pass "Face" to their second shade, whereas the eyeball,
			// lash and brow groups use the two-argument form.
			part.add(Weight.shade(0.5f, "Face", 1f))

			// 右目 : 瞼
			part = PartGroup("pEyeLidR", false)
			face.parts.add(part)
			part.add(PositionRule.below("EyeBrowR", range.withRange(0.01f)))
			part.add(PositionRule.above("EyeLashesR", range.withRange(0.01f)).withAnchor(PositionRule.Anchor.NORTH_OF_CURRENT))
			part.add(PositionRule.leftOf("EyeLashesR"))
			part.add(RelativeLightnessRule.lighterThan("Face"))
			part.add(RelativeLightnessRule.darkerThan("EyeLashesR"))
			part.add(PositionRule.leftOf("EyeBallL", range.withRange(0.3f, 0.3f)))
			part.add(Stroke2(range.withRange(0.3f, 0.2f), range.withRange(0.2f, 0.2f)))
			part.add(faceWeights.sameAs(0.5f))
			part.add(Weight.shade(0.5f))
			part.add(Weight.shade(0.5f, "Face", 1f))

			// 鼻
			part = PartGroup("Nose")
			face.parts.add(part)
			part.add(PositionRule.inside("Face"))
			part.add(PositionRule.below("EyeWhiteL", range.withRange(0.01f)))
			part.add(PositionRule.leftOf("EyeWhiteL", range.withRange(0.1f)))
			part.add(PositionRule.rightOf("EyeWhiteR", range.withRange(0.1f)))
			part.add(RelativeLightnessRule.lighterThan("Face"))
			part.add(Stroke2(range.withRange(0.2f, 0.19f), range.withRange(0.3f, 0.3f)))

			// 口中
			part = PartGroup("MouseInside", false)
			face.parts.add(part)
			part.add(PositionRule.inside("Face"))
			// All three mouth groups refer to Nose, and the cover groups also refer to
			// MouseInside, so both names must stay as they are built above.
			part.add(PositionRule.below("Nose", range.withRange(0.05f)))
			part.add(PositionRule.beside("Nose", range.withRange(0.2f)))
			part.add(RelativeLightnessRule.lighterThan("Face"))
			part.add(Stroke2(range.withRange(0.3f, 0.3f), range.withRange(0.2f, 0.2f)))

			part.add(faceWeights.darkerThan(0.1f))

			part.add(Weight.shade(0.5f))
			part.add(Weight.shade(0.5f, "Face", 1f))

			// 口上
			part = PartGroup("MouseCoverNorth", false)
			face.parts.add(part)
			part.add(PositionRule.inside("Face"))
			part.add(PositionRule.below("Nose", range.withRange(0.01f)))
			part.add(PositionRule.above("MouseInside", range.withRange(0.01f)))
			part.add(PositionRule.beside("Nose", range.withRange(0.2f)))
			part.add(RelativeLightnessRule.lighterThan("MouseInside"))
			part.add(Stroke2(range.withRange(0.3f, 0.3f), range.withRange(0.2f, 0.2f)))


			part.add(faceWeights.sameAs(0.5f))
			part.add(Weight.shade(0.5f))
			part.add(Weight.shade(0.5f, "Face", 1f))

			// 口下
			part = PartGroup("MouseCoverSouth", false)
			face.parts.add(part)
			part.add(PositionRule.inside("Face"))
			part.add(PositionRule.below("MouseInside", range.withRange(0.01f)))
			part.add(PositionRule.beside("Nose", range.withRange(0.2f)))
			part.add(RelativeLightnessRule.lighterThan("MouseInside"))
			part.add(Stroke2(range.withRange(0.3f, 0.3f), range.withRange(0.2f, 0.2f)))
			part.add(faceWeights.sameAs(0.5f))
			part.add(Weight.shade(0.5f))
			part.add(Weight.shade(0.5f, "Face", 1f))

			// 前髪
			part = PartGroup("HairFront")
			face.parts.add(part)
			part.add(RelativeLightnessRule.lighterThan("Face"))
			part.add(PositionRule.leftOf("Face"))
			part.add(PositionRule.above("EyeBrowL", range.withRange(0.01f)))
			part.add(PositionRule.above("EyeBrowR", range.withRange(0.01f)))
			part.add(HairRef.of("EyeWhiteR"))
			part.add(Weight.shade(0.5f))


			face.reset()
			return face
		}

		// 瞳共通のストローク・ウェイト・ぼかし
		fun addEyeParts(range: RangeSpec, faceWeights: WeightFactory, part: PartGroup) {
			part.add(Stroke2(range.withRange(0.3f, 0.2f), range.withRange(0.3f, 0.2f)))
			part.add(faceWeights.darkerThan(0.3f))
			part.add(BlurFilter.create(1.0f, 0.2f))
		}

	}
}
