package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.modeling.ui.guide.CGuide_Modeling

/** Direction of a guide: the same as [CGuide_Modeling.GuideType]. */
typealias GuideType = CGuide_Modeling.GuideType
