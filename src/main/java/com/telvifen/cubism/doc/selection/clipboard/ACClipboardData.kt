package com.telvifen.cubism.doc.selection.clipboard

import com.telvifen.serialize.SerializableClass

/**
 * Data the modeling mode puts on its clipboard ([CClipboardTransferable]): copied objects
 * ([PartExportData]) or copied shapes ([CClipboardData_BlendShape]).
 */
@SerializableClass
interface ACClipboardData
