/*
 * Keeps a global static table between short type names and fully qualified class names, filled
 * when the class is initialized. The static block calls register for each pair, grouped by area,
 * and then calls buildReverseIndex to derive the class-to-name table. In that table the earliest
 * registered name for each class wins, so extra names serve only as aliases on lookup. lookupClass
 * maps a short name to a class name. findTypeName maps the other way and, in developer mode,
 * prints a one-time report with a suggested entry for each class missing from the table. Two
 * system properties read at initialization turn on the developer checks and the Herb group.
 */
package jp.lanlanex.xml.serialize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import i18n.Messages;
import jp.lanlanex.util.ColorText;

public class XsDictionary {

    /**
     * Maps each short name to a fully qualified class name; both are Strings in a raw map.
     * Insertion order is kept, and buildReverseIndex relies on it to pick each class's written
     * name. Several short names may point to one class. A name given twice keeps its first
     * position but takes the later class.
     */
    public static final LinkedHashMap typeNames = new LinkedHashMap();
    /**
     * Maps a fully qualified class name to the short name chosen for writing. Only
     * buildReverseIndex fills it, so register calls made after that do not show up here until it
     * runs again. Its size is never larger than that of typeNames.
     */
    public static final HashMap nameByClass = new HashMap();
    /**
     * True when the system property DEVELOPER_MODE exists at class initialization, whatever its
     * value. It must stay above the static block: static initializers run in textual order, so
     * moving it below would leave it false while the registrations run and skip the duplicate
     * check.
     */
    static boolean developerMode = System.getProperty("DEVELOPER_MODE") != null;

    static {
        // Order in this block matters: for a class registered under several names, the first name
        // reached becomes the one findTypeName returns. Here "String" comes before "s", so
        // java.lang.String resolves to "String", while "s" is only read back through lookupClass.
        register("String", "java.lang.String");
        register("s", "java.lang.String");
        register("i", "java.lang.Integer");
        register("d", "java.lang.Double");
        register("f", "java.lang.Float");

        register("LDColor", "jp.telvifen.type_editor.LDColor");

        // Rectagnle2D, LDRect
        register("Rectagnle2D.Double", "jp.telvifen.type_editor.LDRectF");
        // LDRectF already got "Rectagnle2D.Double" on the line above, so it is written under that
        // name; "rectd", "Rectagnle2D.Float", "rectf" and "LDRectF" only resolve on lookup.
        // Likewise LDRect is written as "Rectagnle".
        register("rectd", "jp.telvifen.type_editor.LDRectF");
        register("Rectagnle2D.Float", "jp.telvifen.type_editor.LDRectF");
        register("rectf", "jp.telvifen.type_editor.LDRectF");
        register("Rectagnle", "jp.telvifen.type_editor.LDRect");
        register("rect", "jp.telvifen.type_editor.LDRect");
        register("LDRectF", "jp.telvifen.type_editor.LDRectF");
        register("LDRect", "jp.telvifen.type_editor.LDRect");
        // Point2D, LDPoint
        register("Point2D.Double", "jp.telvifen.type_editor.LDPointF");
        // LDPointF is written as "Point2D.Double" and LDPoint as "Point"; their other names are
        // lookup-only aliases.
        register("Point2D.Float", "jp.telvifen.type_editor.LDPointF");
        register("Point", "jp.telvifen.type_editor.LDPoint");
        register("LDPointF", "jp.telvifen.type_editor.LDPointF");
        register("ptd", "jp.telvifen.type_editor.LDPointF");
        register("ptf", "jp.telvifen.type_editor.LDPointF");
        register("LDPoint", "jp.telvifen.type_editor.LDPoint");
        register("pt", "jp.telvifen.type_editor.LDPoint");

        // Serialize
        register("TestSerializable", "jp.lanlanex.xml.serialize.TestSerializable");
        register("TestSerializable2", "jp.lanlanex.xml.serialize.TestSerializable2");
        register("Angle3D", "jp.lanlanex.grid.core.Angle3D");
        register("FDrawPt", "jp.lanlanex.grid.draw.FDrawPt");
        register("FDrawCurve", "jp.lanlanex.grid.draw.FDrawCurve");
        // param
        register("TextVar", "jp.lanlanex.framework.param.TextVar");
        register("FontVar", "jp.lanlanex.framework.param.FontVar");

        // Model
        registerModelTypes();

        // Animator
        registerAnimatorTypes();

        // ColorPalette
        registerPaletteTypes();

        // PicUI
        registerPicUiTypes();

        // Movie
        registerMovieTypes();

        // Herb
        if (System.getProperty("HERB") != null) {
            // Herb names exist only if the HERB system property is set at class initialization.
            // Without it, lookupClass returns null for them and findTypeName has no name for Herb
            // classes. Registering them before buildReverseIndex puts them in the reverse table
            // too.
            registerHerbTypes();
        }
        
        
        // -- 値が登録され終わったのでreverseMapを作成する
        buildReverseIndex();
        
    }

    /**
     * Derives nameByClass from typeNames by walking short names in insertion order and keeping
     * only the first name per class. It never removes or replaces entries, so calling it again
     * after later register calls only adds classes not yet indexed. It must run after the
     * registrations, as the static block does last, or findTypeName misses those classes.
     */
    public static void buildReverseIndex(){
        Iterator shortNames = XsDictionary.typeNames.keySet().iterator();
        while( shortNames.hasNext() ){
            String short_name = (String) shortNames.next();
            String class_name = (String) XsDictionary.typeNames.get(short_name);

            String current = (String) XsDictionary.nameByClass.get( class_name );
            // First come wins. ColorGroup, for example, meets "AvatarColorDef" first and stores
            // it; "AvatarColorGroup" and "ColorGroup" then find the class taken and are passed
            // over.
            if( current == null ){
                // -- まだこのクラスのID登録が無いのでだれでも登録してよい
                XsDictionary.nameByClass.put( class_name , short_name );
                continue;
            }
        }
    }


    
    // ----------------------------
    // Palette
    private static void registerPaletteTypes() {
        
        // ColorPL
        register("ColorVar", "jp.lanlanex.design.color.ColorVar");
        register("ColorXsParamRef", "jp.lanlanex.design.color.ColorXsParamRef");
        register("ColorFilterBri", "jp.lanlanex.design.color.ColorFilterBri");
        register("ColorXs", "jp.lanlanex.design.color.ColorXs");
        register("BufferedImageLayer", "jp.lanlanex.design.layer.core.BufferedImageLayer");
        register("ColorXsParam", "jp.lanlanex.design.color.ColorXsParam");

        // PalletePromenade
        register("TextLayer", "jp.lanlanex.design.layer.core.TextLayer");

        register("PMLayoutWorkspace", "jp.lanlanex.design.framework.palette.PMLayoutWorkspace");
        register("PaletteID", "jp.lanlanex.design.framework.palette.PaletteID");
        register("PMRootContainer", "jp.lanlanex.design.framework.palette.layout.PMRootContainer");
        register("PMSplitContainer", "jp.lanlanex.design.framework.palette.layout.PMSplitContainer");
        register("PMContentsBox", "jp.lanlanex.design.framework.palette.layout.PMContentsBox");
        register("PMPaletteBox", "jp.lanlanex.design.framework.palette.layout.PMPaletteBox");
        register("PMPaletteFrame", "jp.lanlanex.design.framework.palette.ui.PMPaletteFrame");
    }

    // ----------------------------
    // Animator
    private static void registerAnimatorTypes() {
        register("AnimatorDoc", "jp.lanlanex.animator.AnimatorDoc");
        register("ImageCanvas", "jp.lanlanex.design.layer.ImageCanvas");
        register("TimeLine", "jp.lanlanex.animator.timeline.TimeLine");
        // Because this legacy name comes first, TimeLayer objects get "TimeGroup" from
        // findTypeName; "TimeLayer" on the next line is only a lookup alias.
        register("TimeGroup", "jp.lanlanex.animator.timeline.timelayer.TimeLayer"); // レガシー
        register("TimeLayer", "jp.lanlanex.animator.timeline.timelayer.TimeLayer");
        register("TimeLayerFolder", "jp.lanlanex.animator.timeline.timelayer.TimeLayerFolder");
        register("TimeLayerAttribute", "jp.lanlanex.animator.timeline.timelayer.TimeLayerAttribute");
        register("KeyFrame", "jp.lanlanex.animator.timeline.KeyFrame");
        register("Tween", "jp.lanlanex.animator.timeline.Tween");
        register("LayerRef", "jp.lanlanex.design.layer.core.LayerRef");
        register("ModelLayer", "jp.lanlanex.model3Dp.layer.ModelLayer");
        register("IBaseDataCreator", "jp.lanlanex.model3Dp.parts.base.creator.IBaseDataCreator");
        register("DDPointShapeFill", "jp.lanlanex.model3Dp.parts.draw.data.DDPointShapeFill");
        register("ParamDouble", "jp.lanlanex.framework.param.ParamDouble");
        register("ContainerLayer", "jp.lanlanex.design.layer.core.ContainerLayer");
        register("AnimatorTemplate", "jp.lanlanex.animator.template.AnimatorTemplate");
        register("PicUIModel", "jp.lanlanex.model3Dp.app_avatar.ui.scene.PicUIModel");
        // Nested classes are stored under the binary name with '$', the form Class.getName returns
        // and Class.forName accepts, while the short name uses '.' instead.
        register("TimeLayerFolder.HandleLayer", "jp.lanlanex.animator.timeline.timelayer.TimeLayerFolder$HandleLayer");
        register("SimpleEasing", "jp.lanlanex.graphics.interpolate.SimpleEasing");
        register("ClipLayer", "jp.lanlanex.design.layer.core.ClipLayer");
        register("SimpleAffineTransform", "jp.lanlanex.graphics.transform.SimpleAffineTransform");
    }
    
    
    // ----------------------------
    // PicUI
    private static void registerPicUiTypes() {
        register("PicUIText", "jp.lanlanex.piclet.ui.gadget.PicUIText");
        register("PicUIFont", "jp.lanlanex.piclet.ui.gadget.PicUIFont");
        register("PicUIColor", "jp.lanlanex.piclet.ui.gadget.PicUIColor");
        register("PicUIFloat", "jp.lanlanex.piclet.ui.gadget.PicUIFloat");
        register("PicUIEmpty", "jp.lanlanex.piclet.ui.gadget.PicUIEmpty");
        register("PicUIPipe", "jp.lanlanex.piclet.ui.gadget.PicUIPipe");
        register("PicLogo3dData", "jp.lanlanex.piclet.logo3d.data.PicLogo3dData");
    }

    
    // ----------------------------
    // Movie
    private static void registerMovieTypes() {
        register("L2DAnimeProject", "jp.telvifen.anime.L2DAnimeProject");
        register("L2DAnimeDoc", "jp.telvifen.anime.L2DAnimeDoc");

        register("MvScene", "jp.lanlanex.movie.scene.MvScene");
        register("MvMovieInfo", "jp.lanlanex.movie.core.MvMovieInfo");

        register("MvTrack_Group", "jp.lanlanex.movie.track.MvTrack_Group");
        register("TrackID", "jp.lanlanex.movie.track.TrackID");
        register("MvEffectManager", "jp.lanlanex.movie.track.MvEffectManager");

        register("IMvEffect", "jp.lanlanex.movie.effect.IMvEffect");
        register("MvEffect_VisualDefault", "jp.lanlanex.movie.effect.MvEffect_VisualDefault");
        register("EffectID", "jp.lanlanex.movie.effect.EffectID");

        register("IMvAttr", "jp.lanlanex.movie.effect.attr.IMvAttr");
        register("MvAttrPt", "jp.lanlanex.movie.effect.attr.MvAttrPt");
        // AttrID has two names; "ID_Attr" comes first, so it is the one findTypeName gives.
        register("ID_Attr", "jp.lanlanex.movie.effect.AttrID");
        register("AttrID", "jp.lanlanex.movie.effect.AttrID");
        register("IMvAttr.AdaptType", "jp.lanlanex.movie.effect.attr.IMvAttr$AdaptType");

        register("XY_TNSSequence", "jp.lanlanex.movie.effect.attr.xy.XY_TNSSequence");
        register("PtTNS", "jp.lanlanex.movie.effect.attr.xy.PtTNS");

        register("MvAttrF", "jp.lanlanex.movie.effect.attr.MvAttrF");
        register("SplineSequence", "jp.lanlanex.movie.effect.attr.value.SplineSequence");
        register("SeqPt", "jp.lanlanex.movie.effect.attr.value.SeqPt");
        register("PointSequence", "jp.lanlanex.movie.effect.attr.value.PointSequence");

        register("IMvTrack", "jp.lanlanex.movie.track.IMvTrack");
        register("MvTrack_Sound", "jp.lanlanex.movie.track.MvTrack_Sound");
        register("MvEffect_SoundDefault", "jp.lanlanex.movie.effect.MvEffect_SoundDefault");

        register("MvTrack_Live2DModel", "jp.lanlanex.movie.track.MvTrack_Live2DModel");
        register("MvEffect_Live2DParam", "jp.lanlanex.movie.effect.MvEffect_Live2DParam");
        register("MvEffect_Live2DColor", "jp.lanlanex.movie.effect.MvEffect_Live2DColor");
        register("MvAttrColor", "jp.lanlanex.movie.effect.attr.MvAttrColor");

        register("ColorSequence", "jp.lanlanex.movie.effect.attr.color.ColorSequence");
        register("ColorKey", "jp.lanlanex.movie.effect.attr.color.ColorKey");

        register("ResourceRef", "jp.lanlanex.movie.res.ResourceRef");
        register("MvTrack_QuickTime", "jp.lanlanex.movie.track.MvTrack_QuickTime");
        register("Res_Linked_QTClone", "jp.lanlanex.movie.track.resource.Res_Linked_QTClone");
        register("Res_Linked_Model", "jp.lanlanex.movie.track.resource.Res_Linked_Model");
        register("MvTrack_Image", "jp.lanlanex.movie.track.MvTrack_Image");
        register("Res_Linked_Image", "jp.lanlanex.movie.track.resource.Res_Linked_Image");
        register("ResourceManager", "jp.lanlanex.movie.res.ResourceManager");
        register("ResData", "jp.lanlanex.movie.res.ResData");
        register("OriginalSequence", "jp.lanlanex.movie.effect.attr.value.OriginalSequence");
        register("Res_Library_Model", "jp.lanlanex.movie.track.resource.Res_Library_Model");
        register("LibraryInfo", "jp.lanlanex.model3Dp.app.ui.library.LibraryInfo");
        register("LibID", "jp.lanlanex.model3Dp.app.ui.library.LibID");
        register("MvTrack_Text", "jp.lanlanex.movie.track.MvTrack_Text");
        register("Shape", "java.awt.Shape");
        register("FixedSequence", "jp.lanlanex.movie.effect.attr.value.FixedSequence");
        register("MvTrack_Live2D_AnimeSq1", "jp.telvifen.anime.track.sq1.MvTrack_Live2D_AnimeSq1");
        register("Res_Linked_AnimeSequence1", "jp.telvifen.anime.track.sq1.Res_Linked_AnimeSequence1");
        register("Res_Library_Image", "jp.lanlanex.movie.track.resource.Res_Library_Image");
        register("MovieSoundLevel", "jp.lanlanex.movie.quicktime.MovieSoundLevel");
        register("MvEffect_LipSync", "jp.lanlanex.movie.effect.lipSync.MvEffect_LipSync");
        register("MvAttrI", "jp.lanlanex.movie.effect.attr.MvAttrI");
        register("IntSequence", "jp.lanlanex.movie.effect.attr.value.IntSequence");
        register("MvEffect_EyeBlink", "jp.lanlanex.movie.effect.eyeBlink.MvEffect_EyeBlink");
        register("LibraryInfo2", "jp.lanlanex.model3Dp.app.ui.libraryOnline.LibraryInfo2");
        register("LibID2", "jp.lanlanex.model3Dp.app.ui.libraryOnline.LibID2");
        register("Res_Library_Model2", "jp.lanlanex.movie.track.resource.Res_Library_Model2");
        register("LinearSequence", "jp.lanlanex.movie.effect.attr.value.LinearSequence");
        register("TemplateEnt", "jp.lanlanex.movie.ui.template.TemplateEnt");
        register("KeyValuesDataSet", "jp.lanlanex.movie.ui.track.edit.KeyValuesDataSet");
        register("Object", "java.lang.Object");
        register("TrackMarker", "jp.lanlanex.movie.track.TrackMarker");
        register("MvEffect_Live2DPartsVisible", "jp.lanlanex.movie.effect.MvEffect_Live2DPartsVisible");
        register("MtnImportSetting", "jp.telvifen.anime.ctrl.mtn_import.MtnImportSetting");
        register("MvTrack_JavaSoundTrack", "jp.lanlanex.movie.track.MvTrack_JavaSoundTrack");
    }

    // -----------------------------
    // ModelRelated
    private static void registerModelTypes() {
        // Model
            register("Model", "jp.lanlanex.model3Dp.Model");
            register("PartsData", "jp.lanlanex.model3Dp.parts.PartsData");
        
        // PartsDef
            register("PartsDef", "jp.lanlanex.model3Dp.partsDef.PartsDef");
            register("IDa.PartsDef", "jp.lanlanex.model3Dp.IDa$PartsDef");
            register("BasePt", "jp.lanlanex.model3Dp.partsDef.base.BasePt");
            register("IDa.Parts", "jp.lanlanex.model3Dp.IDa$Parts");
            
        // DrawOrder Definition
            register("DrawOrderCreatorBuilder", "jp.lanlanex.model3Dp.parts.order.DrawOrderCreatorBuilder");
            register("IDa.DrawOrder", "jp.lanlanex.model3Dp.IDa$DrawOrder");
            register("IRange", "jp.lanlanex.framework.range.IRange");
            register("Range", "jp.lanlanex.framework.range.Range");
            register("ID.Param", "jp.lanlanex.framework.ID$Param");
            register("DrawOrderCreatorEnt", "jp.lanlanex.model3Dp.parts.order.DrawOrderCreatorEnt");
        
        // BaseData
            register("BDTransformCreator", "jp.lanlanex.model3Dp.parts.base.creator.BDTransformCreator");
            register("IDa.BaseData", "jp.lanlanex.model3Dp.IDa$BaseData");
            register("BDTransformCreatorEnt", "jp.lanlanex.model3Dp.parts.base.creatorEnt.BDTransformCreatorEnt");
        
        // BaseData / PointGrid
            register("PointGrid", "jp.lanlanex.grid.pointGrid.PointGrid");
            register("GridPt", "jp.lanlanex.grid.pointGrid.GridPt");
            
        // BaseData / BezierGrid
            register("BezierGrid", "jp.lanlanex.grid.bezierGrid.BezierGrid");
            register("BezierPt", "jp.lanlanex.grid.bezierGrid.BezierPt");
        
        // BaseData / Box
            register("RectangleGrid", "jp.lanlanex.grid.boxGrid.RectangleGrid");
            register("BaseBox", "jp.lanlanex.model3Dp.partsDef.base.BaseBox");
            
        // DrawData Creation
            register("DrawDataCreator", "jp.lanlanex.model3Dp.parts.draw.creator.DrawDataCreator");
            register("IDa.DrawData", "jp.lanlanex.model3Dp.IDa$DrawData");
            register("DdShapeFill", "jp.lanlanex.model3Dp.parts.draw.data.DdShapeFill");
        
        // DrawData / Paint
            register("ColorPaintXs", "jp.lanlanex.grid.paint.ColorPaintXs");
            
        // DrawData / Line / Point
            register("PointArrayShape", "jp.lanlanex.grid.ptCurve.PointArrayShape");
            register("PointArrayCurve", "jp.lanlanex.grid.ptCurve.PointArrayCurve");
            register("CurvePt", "jp.lanlanex.grid.ptCurve.CurvePt");
            
        
        // BaseData / Shape
        register("BDShapeCreator", "jp.lanlanex.model3Dp.parts.base.creator.BDShapeCreator");
        register("BDShapeCreatorEnt", "jp.lanlanex.model3Dp.parts.base.creatorEnt.BDShapeCreatorEnt");
        
        
        // ParamDef
            register("ParamDefSet", "jp.lanlanex.model3Dp.param.ParamDefSet");
            // The short name need not match the class: ParamDefDouble is found as "ParamDef", its
            // only name in this table.
            register("ParamDef", "jp.lanlanex.model3Dp.param.ParamDefDouble");
            register("IDa.PartsData", "jp.lanlanex.model3Dp.IDa$PartsData");
            register("IInterpolatable", "jp.lanlanex.graphics.interpolate.IInterpolatable");
        
        // ParamDef / Shape
            register("DdPointShapeFill", "jp.lanlanex.model3Dp.parts.draw.data.DdPointShapeFill");
            register("PointShape", "jp.lanlanex.grid.ptCurve.PointShape");
            register("PointCurve", "jp.lanlanex.grid.ptCurve.PointCurve");
        
        // ParamDef / Color
            register("ParamDefColor", "jp.lanlanex.model3Dp.param.ParamDefColor");
        
        // 以下Modelに読み合わせ
        
        register("DDMorph", "jp.lanlanex.model3Dp.parts.draw.data.DDMorph");
        register("BasicMorph", "jp.lanlanex.design.morph.simple.BasicMorph");
        register("BasicMorph.MoPoint", "jp.lanlanex.design.morph.simple.BasicMorph$MoPoint");
        register("BasicMorph.MoLine", "jp.lanlanex.design.morph.simple.BasicMorph$MoLine");
        register("Hint", "jp.lanlanex.grid.ptCurve.Hint");
        register("DDImage", "jp.lanlanex.model3Dp.parts.draw.data.DDImage");
        register("DDImage.DDImagePointRef", "jp.lanlanex.model3Dp.parts.draw.data.DDImage$DDImagePointRef");
        // Two old fully qualified names map to ModelVar, which is written under the first,
        // "jp.lanlanex.model3Dp.layer.ModelRefParam".
        register("jp.lanlanex.model3Dp.layer.ModelRefParam", "jp.lanlanex.model3Dp.layer.ModelVar");
        register("jp.lanlanex.model3Dp.layer.ModelRefVar", "jp.lanlanex.model3Dp.layer.ModelVar");
        // DDDeformPath is registered as "DDGuide" first, so that is what findTypeName returns;
        // "DDDeformPath" only serves lookups.
        register("DDGuide", "jp.lanlanex.model3Dp.parts.draw.data.DDDeformPath");
        register("DDDeformPath", "jp.lanlanex.model3Dp.parts.draw.data.DDDeformPath");
        register("BDAffineCreator", "jp.lanlanex.model3Dp.parts.base.creator.BDAffineCreator");
        register("BDAffineCreatorEnt", "jp.lanlanex.model3Dp.parts.base.creatorEnt.BDAffineCreatorEnt");
        
        // ---- 正規化されていない以下の要素 ----
        // PartsFormat
            register("PartsFormat", "jp.lanlanex.model3Dp.app.format.partsFormat.PartsFormat");
            register("ResOptionID", "jp.lanlanex.movie.track.resource.ResOptionID");
            
        // ピックアップ
        register("TextureManager", "jp.telvifen.cubism.ui.morphEditor.TextureManager");
        register("LDImage", "jp.telvifen.type_editor.image.LDImage");
        register("PartsGroup", "jp.lanlanex.model3Dp.parts.visibleSet.PartsGroup");

        register("TextureImage", "jp.telvifen.cubism.ui.morphEditor.TextureImage");
        register("TextureExport", "jp.telvifen.cubism.ui.morphEditor.TextureExport");
        register("ExportTarget", "jp.lanlanex.model3Dp.exportSetting.ExportTarget");
        register("TextureExportEnt", "jp.telvifen.cubism.ui.morphEditor.TextureExportEnt");

        // These three names all map to ColorGroup, and only the first is written. ColorConvert and
        // its _ColorList and _SpecificColor variants likewise keep their "AvatarColorConvert"
        // names, since those are registered before the shorter forms.
        register("AvatarColorDef", "jp.telvifen.cubism.ui.avatarColorSetting.ColorGroup");
        register("AvatarColorGroup", "jp.telvifen.cubism.ui.avatarColorSetting.ColorGroup");
        register("AutoBlendSetting", "jp.telvifen.cubism.ui.autoBlend.AutoBlendSetting");
        register("AvatarColorConvert", "jp.telvifen.cubism.ui.avatarColorSetting.ColorConvert");
        register("ColorConvert", "jp.telvifen.cubism.ui.avatarColorSetting.ColorConvert");
        register("ColorGroup", "jp.telvifen.cubism.ui.avatarColorSetting.ColorGroup");
        register("AvatarColorConvert_ColorList",
                "jp.telvifen.cubism.ui.avatarColorSetting.ColorConvert_ColorList");
        register("AvatarColorConvert_SpecificColor",
                "jp.telvifen.cubism.ui.avatarColorSetting.ColorConvert_SpecificColor");
        register("ColorConvert_ColorList", "jp.telvifen.cubism.ui.avatarColorSetting.ColorConvert_ColorList");
        register("ColorConvert_SpecificColor",
                "jp.telvifen.cubism.ui.avatarColorSetting.ColorConvert_SpecificColor");
        // A fully qualified name works as a short name too: lookupClass with this exact string
        // yields ColorConvert_ColorList. It is never chosen for writing, because an earlier name
        // maps to the same class.
        register("jp.telvifen.cubism.ui.avatarColorSetting.AvatarColorConvert_ColorList",
                "jp.telvifen.cubism.ui.avatarColorSetting.ColorConvert_ColorList");
        register("ColorConvert_HSL", "jp.telvifen.cubism.ui.avatarColorSetting.ColorConvert_HSL");
        
        register("SourceRegion_PSDLayer", "jp.telvifen.cubism.ui.morphEditor.source.SourceRegion_PSDLayer");
        register("MyLayerIdentifier", "jp.lanlanex.design.psd.layer.similarity.MyLayerIdentifier");
        register("SourceImage_PSD", "jp.telvifen.cubism.ui.morphEditor.source.SourceImage_PSD");

    }

    // -----------------------------
    // Herb
    private static void registerHerbTypes() {
        // Besides new classes, these add short names such as "str", "long" and "map"; "map" and
        // "HMap" point to different classes. In developer mode, any clash with an earlier name
        // would stop class initialization.
        register("HList", "jp.cynos.herb.tree.data.parent.HDList");
        register("str", "jp.cynos.herb.tree.data.value.HDString");
        register("long", "jp.cynos.herb.tree.data.value.HDLong");
        register("HMap", "jp.cynos.herb.tree.data.parent.HDMap");
        register("HRef", "jp.cynos.herb.tree.data.special.HDRef");
        register("HGroup", "jp.cynos.herb.tree.data.special.HDGroup");
        register("map", "jp.cynos.herb.correction.HMap");
    }


    
    // -----------------------------
    public static void register(String name, String className) {
        // In developer mode, a name already present throws a RuntimeException with a translated
        // message and the name. Raised from the static block, it surfaces as
        // ExceptionInInitializerError and the class fails to load. Outside developer mode the
        // later class replaces the earlier one while the name keeps its original order. A call
        // made after initialization is not seen by findTypeName until buildReverseIndex runs
        // again.
        if (developerMode && XsDictionary.typeNames.get(name) != null) {
            throw new RuntimeException(Messages.translate("CORE-0322") + name);
        }
        XsDictionary.typeNames.put(name, className);
    }

    /**
     * Returns the class name registered for a short name, or null when there is none; the class is
     * neither loaded nor checked.
     */
    public static String lookupClass(String name) {
        return (String) XsDictionary.typeNames.get(name);
    }

    /**
     * Holds classes already reported as missing, with the class name as both key and value. It
     * stays null until the first miss, and that null also triggers printing the report header
     * once.
     */
    static HashMap reportedMissing;

    /**
     * Returns the short name buildReverseIndex chose for a class name, or null. Outside developer
     * mode it is a plain map lookup. In developer mode, a miss on a non-array name (array names
     * from Class.getName start with '[') loads the class and, unless it is a SerializableMarker,
     * prints a report; the result is still null. A null className in developer mode throws
     * NullPointerException at the startsWith call.
     */
    public static String findTypeName(String className) {
        String id = (String) nameByClass.get( className );

        // ----- 開発のミスで作成し忘れがある場合に検証
        if (id == null && developerMode && (!className.startsWith("["))) {
            
            // -- このクラスがMarkerを実装しているなら今はIDを設定しない構造なのでOK.
            try {
                // Class.forName also initializes the class. If loading fails, the trace is printed
                // and the miss is still reported below.
                Class load = Class.forName(className);
                // isAssignableFrom is true for any class implementing the marker, directly or
                // through a superclass or superinterface, so all such types are exempt; id is null
                // here.
                if (SerializableMarker.class.isAssignableFrom(load)){ return id;}
            } catch (Exception e) { e.printStackTrace(); }
            
            // -- 最初の登録漏れのときだけ通る処理
            if(reportedMissing == null){
                // Runs only on the first miss in the process: it creates the set and prints the
                // two header messages.
                reportedMissing = new HashMap();
                System.err.println(Messages.translate("CORE-0323") + className);
                System.err.println(Messages.translate("CORE-0324"));
                // The counts differ whenever some class has more than one short name, as
                // java.lang.String does with "String" and "s". With the names registered here,
                // this extra message therefore appears.
                if( nameByClass.size() != typeNames.size() ){
                    System.err.println(Messages.translate("CORE-0352"));
                }
            }

            // -- すでに報告済みか
            if (reportedMissing.get(className) == null) {
                // Recording the class before printing means a later miss for the same class prints
                // nothing.
                reportedMissing.put(className, className);
                // The suggested name is the part after the last dot, with '$' turned into '.',
                // e.g. "jp.lanlanex.model3Dp.IDa$Parts" gives "IDa.Parts". A class with no package
                // keeps its full name because pos is -1.
                String simpleName = className;
                int pos = className.lastIndexOf(".");
                if (pos > 0) simpleName = className.substring(pos + 1);
                simpleName = ColorText.replace(simpleName,"$",".");
                // Prints a tab-indented source line naming the suggested short name and the class,
                // for instance XsDict.putShort( "Outer.Inner" , "a.b.Outer$Inner" ) ; for
                // a.b.Outer$Inner.
                System.err.println("\t\tXsDict.putShort( \"" + simpleName + "\" , \"" + className + "\" ) ;");
            }
        }

        // Null for any class without an entry, whether it was reported, exempt or not checked at
        // all.
        return id;
    }
    
    // -- この子孫はXml外部化のマークができていることが自明なので、途中登録漏れのエラーを出さない
    public static interface SerializableMarker {
    }
    
}
