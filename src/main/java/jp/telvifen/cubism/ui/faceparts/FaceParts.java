/*
 * Builds a fixed set of face part definitions and hands them out as an array. The static
 * createFaceParts creates the instance, adds a Part2 for each part to the shared list and appends
 * rule objects to it. Parts refer to one another only by name strings, so each name must match the
 * one given to that Part2. getParts returns the list in the order the parts were added.
 */
package jp.telvifen.cubism.ui.faceparts;

import java.util.ArrayList;

import jp.telvifen.cubism.ui.face.parts.rules.Attachment;
import jp.telvifen.cubism.ui.face.parts.rules.ColorGradient;
import jp.telvifen.cubism.ui.face.parts.rules.ColorParam;
import jp.telvifen.cubism.ui.face.parts.rules.Fade;
import jp.telvifen.cubism.ui.face.parts.rules.Mask;
import jp.telvifen.cubism.ui.face.parts.rules.PointFactory;
import jp.telvifen.cubism.ui.face.parts.rules.Range;
import jp.telvifen.cubism.ui.face.parts.rules.Relation;
import jp.telvifen.cubism.ui.face.parts.rules.Tilt;
import jp.telvifen.cubism.ui.face.parts.rules.ValueFactory;

public class FaceParts extends PartsSource
{

	/**
	 * Filled directly by createFaceParts through package access; its order is the order getParts
	 * returns.
	 */
	ArrayList<Part2> parts = new ArrayList<Part2>();

	public FaceParts()
	{
	}

	/**
	 * Empty for now, but createFaceParts calls it last, so any setup added here already sees every
	 * part.
	 */
	public void initialize()
	{
	}

	@Override
	public Part2[] getParts()
	{
		// A zero-length array makes toArray allocate a new array of the list's size, so changing
		// the returned array leaves the list as it is, though the Part2 objects are shared.
		return parts.toArray(new Part2[] {});
	}

	/**
	 * Each call builds a new instance with its own list, so callers never share parts through this
	 * method.
	 */
	public static FaceParts createFaceParts()
	{
		FaceParts fParts = new FaceParts();

		// -----------------------------------------------------
		// HSL value
		ColorParam face0 = new ColorParam("Skin Color", 25, 0.2, 0.8,
				16 /*max*/, 0.2, 0.2); // Color / 指定色

		// The three skin values share the first numeric argument 25 and differ only in the next
		// two; mouth0 uses 340 instead.
		ColorParam face1 = new ColorParam("Skin Color", 25, 0.5, 0.4, 16 /*max*/, 0.2, 0.2); // Color / 指定色
		ColorParam face2 = new ColorParam("Skin Color", 25, 0.35, 0.0, 16 /*max*/, 0.2, 0.2); // Color / 指定色
		ColorParam mouth0 = new ColorParam("Skin Color", 340, 0.05, 0.87, 16 /*max*/, 0.2, 0.2); // Color / 指定色

		// The arguments go in the order face0, face2, face1, mouth0, which is not the order they
		// are declared in.
		ColorGradient face = new ColorGradient(face0, face2, face1, mouth0);

		ColorParam eye0 = new ColorParam("Hair Color", 0, 0.0, 0.0, 180 /*max*/, 1.0, 1.0); // Color / 指定色

		// Face
		Part2 pFace = new Part2("Face");
		// Face is added first, and most later parts name "Face" in their rules, so this string has
		// to stay in step with them.
		fParts.parts.add(pFace);
		pFace.add(face);

		// -----------------------------------------------------
		PointFactory p = new PointFactory("Face");
		// Both factories are made with the name Face and reused for nearly every part below, so
		// their point and value rules all carry that name.
		ValueFactory v = new ValueFactory("Face");

		Part2 pEyeWhiteL = new Part2("EyeWhiteL");
		fParts.parts.add(pEyeWhiteL);
		pEyeWhiteL.add(Relation.inside("Face"));
		pEyeWhiteL.add(Attachment.to("Face"));
		pEyeWhiteL.add(new Range(p.point(0.3, 0.2),
				p.point(0.3, 0.25)));
		pEyeWhiteL.add(v.area(0.03));
		pEyeWhiteL.add(Fade.of(0.5));

		// Made with the name EyeWhiteL so that the similarity rule on the right eye white names
		// the left one.
		ValueFactory v_eyewhiteL = new ValueFactory("EyeWhiteL");

		Part2 pEyeWhiteR = new Part2("EyeWhiteR");
		fParts.parts.add(pEyeWhiteR);
		pEyeWhiteR.add(Relation.inside("Face"));
		pEyeWhiteR.add(Attachment.to("Face"));
		// The right-hand part is placed west of its left twin; eyeballs, lashes, brows and lids
		// repeat this mirrored pattern.
		pEyeWhiteR.add(Relation.westOf("EyeWhiteL", p.point(0.3, 0.3)));
		pEyeWhiteR.add(new Range(p.point(0.3, 0.2),
				p.point(0.3, 0.25)));
		pEyeWhiteR.add(v.area(0.03));
		pEyeWhiteR.add(v_eyewhiteL.similarity(0.1));
		pEyeWhiteR.add(Fade.of(0.5));

		// These shared values go to every Fade.ofDepth and Fade.relativeTo call below, so changing
		// one affects all of those parts at once.
		double fade_max = 1.0;
		double z = 1.0;

		// EyeBallL
		Part2 pEyeBallL = new Part2("EyeBallL");
		fParts.parts.add(pEyeBallL);
		pEyeBallL.add(Relation.inside("EyeWhiteL"));
		pEyeBallL.add(Attachment.to("EyeWhiteL"));

		// Appends Range, size and Tilt after the relation and attachment rules, so those three
		// come after them in the part.
		addEyeDefaults(p, v, pEyeBallL);

		pEyeBallL.add(Fade.of(0.5));
		pEyeBallL.add(Fade.ofDepth(0.5, z));

		// EyeBallR
		ValueFactory eyeballl = new ValueFactory("EyeBallL");

		Part2 pEyeBallR = new Part2("EyeBallR");
		fParts.parts.add(pEyeBallR);
		pEyeBallR.add(Relation.inside("EyeWhiteR"));
		pEyeBallR.add(Attachment.to("EyeWhiteR"));
		pEyeBallR.add(Relation.westOf("EyeBallL", p.point(0.3, 0.3)));
		pEyeBallR.add(eyeballl.similarity(0.1));

		addEyeDefaults(p, v, pEyeBallR);

		pEyeBallR.add(Fade.of(0.5));
		pEyeBallR.add(Fade.ofDepth(0.5, z));

		// EyeLashesL
		Part2 pEyeLashesL = new Part2("EyeLashesL");
		fParts.parts.add(pEyeLashesL);
		// Both placement rules name the eye white, but the attachment names the eyeball.
		pEyeLashesL.add(Relation.insideBy("EyeWhiteL", p.point(0.2, 0)));
		pEyeLashesL.add(Relation.northOf("EyeWhiteL", p.point(0.2, 0.2)));
		pEyeLashesL.add(Attachment.to("EyeBallL"));
		pEyeLashesL.add(new Range(p.point(0.3, 0.2),
				p.point(0.2, 0.2)));
		pEyeLashesL.add(v.size(0.3));

		pEyeLashesL.add(Fade.of(0.5));
		pEyeLashesL.add(Fade.ofDepth(0.5, z));

		// EyeLashesR
		ValueFactory eyelashesl = new ValueFactory("EyeLashesL");

		Part2 pEyeLashesR = new Part2("EyeLashesR");
		fParts.parts.add(pEyeLashesR);
		pEyeLashesR.add(Relation.insideBy("EyeWhiteR", p.point(0.2, 0)));
		pEyeLashesR.add(Relation.northOf("EyeWhiteR", p.point(0.2, 0.2)));
		pEyeLashesR.add(Attachment.to("EyeBallR"));
		pEyeLashesR.add(Relation.westOf("EyeBallL", p.point(0.3, 0.3)));
		pEyeLashesR.add(new Range(p.point(0.3, 0.2),
				p.point(0.2, 0.2)));
		pEyeLashesR.add(v.size(0.3));
		pEyeLashesR.add(eyelashesl.similarity(0.1));
		pEyeLashesR.add(Fade.of(0.5));
		pEyeLashesR.add(Fade.ofDepth(0.5, z));

		// EyeBrowL
		Part2 pEyeBrowL = new Part2("EyeBrowL");
		fParts.parts.add(pEyeBrowL);
		pEyeBrowL.add(Relation.inside("Face"));
		pEyeBrowL.add(Attachment.to("Face"));
		pEyeBrowL.add(Relation.eastOf("EyeBallR", p.point(0.3, 0.3)));
		pEyeBrowL.add(Relation.northOf("EyeLashesL", p.point(0.2, 0.3)));
		pEyeBrowL.add(new Range(p.point(0.3, 0.2),
				p.point(0.1, 0.2)));
		pEyeBrowL.add(v.size(0.3));

		pEyeBrowL.add(Fade.of(0.5));
		pEyeBrowL.add(Fade.ofDepth(0.5, z));

		// EyeBrowR
		Part2 pEyeBrowR = new Part2("EyeBrowR");
		fParts.parts.add(pEyeBrowR);
		pEyeBrowR.add(Relation.inside("Face"));
		pEyeBrowR.add(Attachment.to("Face"));
		pEyeBrowR.add(Relation.westOf("EyeBrowL", p.point(0.3, 0.3)));
		pEyeBrowR.add(Relation.northOf("EyeLashesR", p.point(0.2, 0.3)));
		pEyeBrowR.add(new Range(p.point(0.3, 0.2),
				p.point(0.1, 0.2)));
		pEyeBrowR.add(v.size(0.3));

		pEyeBrowR.add(Fade.of(0.5));
		pEyeBrowR.add(Fade.ofDepth(0.5, z));

		// EyeLidL
		Part2 pEyeLidL = new Part2("EyeLidL", false);
		fParts.parts.add(pEyeLidL);
		pEyeLidL.add(Relation.southOf("EyeBrowL", p.uniform(0.01)));
		// placed() is applied to the relation returned by northOf before that relation is added.
		pEyeLidL.add(Relation.northOf("EyeLashesL", p.uniform(.01)).placed(
				Relation.Placement.NORTH_OF_CURRENT));
		pEyeLidL.add(Relation.overlaps("EyeLashesL"));
		pEyeLidL.add(Attachment.to("EyeBallL"));
		// alsoTo adds a second attachment target next to the one from Attachment.to.
		pEyeLidL.add(Attachment.alsoTo("EyeLashesL"));
		pEyeLidL.add(Relation.eastOf("EyeBallR", p.point(0.3, 0.3)));
		pEyeLidL.add(new Range(p.point(0.3, 0.2),
				p.point(0.2, 0.2)));
		pEyeLidL.add(v.similarity(0.5));

		pEyeLidL.add(Fade.of(0.5));
		// Eyelids and mouth parts use relativeTo against Face with fade_max, where the eye parts
		// use ofDepth with z.
		pEyeLidL.add(Fade.relativeTo(0.5, "Face", fade_max));

		// pEyeLidR
		Part2 pEyeLidR = new Part2("pEyeLidR", false);
		fParts.parts.add(pEyeLidR);
		pEyeLidR.add(Relation.southOf("EyeBrowR", p.uniform(0.01)));
		pEyeLidR.add(Relation.northOf("EyeLashesR", p.uniform(.01)).placed(
				Relation.Placement.NORTH_OF_CURRENT));
		pEyeLidR.add(Relation.overlaps("EyeLashesR"));
		pEyeLidR.add(Attachment.to("Face"));
		pEyeLidR.add(Attachment.alsoTo("EyeLashesR"));
		pEyeLidR.add(Relation.westOf("EyeBallL", p.point(0.3, 0.3)));
		pEyeLidR.add(new Range(p.point(0.3, 0.2),
				p.point(0.2, 0.2)));
		pEyeLidR.add(v.similarity(0.5));

		pEyeLidR.add(Fade.of(0.5));
		pEyeLidR.add(Fade.relativeTo(0.5, "Face", fade_max));

		// Nose
		Part2 pNose = new Part2("Nose");
		fParts.parts.add(pNose);
		pNose.add(Relation.inside("Face"));
		pNose.add(Relation.southOf("EyeWhiteL", p.uniform(0.01)));
		pNose.add(Relation.westOf("EyeWhiteL", p.uniform(.1)));
		pNose.add(Relation.eastOf("EyeWhiteR", p.uniform(.1)));
		pNose.add(Attachment.to("Face"));
		// The nose gets no size, similarity or Fade rule, unlike the parts around it.
		pNose.add(new Range(p.point(0.2, 0.19),
				p.point(0.3, 0.3)));

		// MouseInside
		Part2 pMouthInside = new Part2("MouseInside", false);
		fParts.parts.add(pMouthInside);
		pMouthInside.add(Relation.inside("Face"));
		// The three mouth parts stack from the nose downward: the cover north between Nose and
		// MouseInside, the cover south below MouseInside, all aligned with Nose.
		pMouthInside.add(Relation.southOf("Nose", p.uniform(0.05)));
		pMouthInside.add(Relation.alignedWith("Nose", p.uniform(0.2)));
		pMouthInside.add(Attachment.to("Face"));
		pMouthInside.add(new Range(p.point(0.3, 0.3),
				p.point(0.2, 0.2)));
		pMouthInside.add(v.size(0.1));

		pMouthInside.add(Fade.of(0.5));
		pMouthInside.add(Fade.relativeTo(0.5, "Face", fade_max));

		// MouseCoverN
		Part2 pMouseCoverN = new Part2("MouseCoverNorth", false);
		fParts.parts.add(pMouseCoverN);
		pMouseCoverN.add(Relation.inside("Face"));
		pMouseCoverN.add(Relation.southOf("Nose", p.uniform(0.01)));
		pMouseCoverN.add(Relation.northOf("MouseInside", p.uniform(0.01)));
		pMouseCoverN.add(Relation.alignedWith("Nose", p.uniform(0.2)));
		pMouseCoverN.add(Attachment.to("MouseInside"));
		pMouseCoverN.add(new Range(p.point(0.3, 0.3),
				p.point(0.2, 0.2)));
		pMouseCoverN.add(v.similarity(0.5));

		pMouseCoverN.add(Fade.of(0.5));
		pMouseCoverN.add(Fade.relativeTo(0.5, "Face", fade_max));

		// MouseCoverS
		Part2 pMouseCoverS = new Part2("MouseCoverSouth", false);
		fParts.parts.add(pMouseCoverS);
		pMouseCoverS.add(Relation.inside("Face"));
		pMouseCoverS.add(Relation.southOf("MouseInside", p.uniform(0.01)));
		pMouseCoverS.add(Relation.alignedWith("Nose", p.uniform(0.2)));
		pMouseCoverS.add(Attachment.to("MouseInside"));
		pMouseCoverS.add(new Range(p.point(0.3, 0.3),
				p.point(0.2, 0.2)));
		pMouseCoverS.add(v.similarity(0.5));

		pMouseCoverS.add(Fade.of(0.5));
		pMouseCoverS.add(Fade.relativeTo(0.5, "Face", fade_max));

		// HairFront
		Part2 pHairFront = new Part2("HairFront");
		fParts.parts.add(pHairFront);
		pHairFront.add(Attachment.to("Face"));
		pHairFront.add(Relation.overlaps("Face"));
		pHairFront.add(Relation.northOf("EyeBrowL", p.uniform(0.01)));
		pHairFront.add(Relation.northOf("EyeBrowR", p.uniform(0.01)));
		// Front hair gets no Range or size rule; its placement comes only from overlaps, the two
		// northOf rules and the mask.
		pHairFront.add(Mask.of("EyeWhiteR"));

		pHairFront.add(Fade.of(0.5));

		fParts.initialize();

		return fParts;
	}

	/**
	 * Appends the same three rules to whichever eyeball it is given, so a change here affects both
	 * eyes; the Range's two corner points are identical.
	 */
	static public void addEyeDefaults(PointFactory p, ValueFactory v, Part2 pEyeBall)
	{
		pEyeBall.add(new Range(p.point(0.3, 0.2),
				p.point(0.3, 0.2)));
		pEyeBall.add(v.size(0.3));
		pEyeBall.add(Tilt.of(1, 0.2));
	}

}
