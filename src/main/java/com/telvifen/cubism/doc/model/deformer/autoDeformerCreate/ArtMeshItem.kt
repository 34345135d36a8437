package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh

/** アートメッシュのツリーの項目（[DeformerNodeData] の別名） */
typealias ArtMeshItem = DeformerNodeData

/** この項目が表すアートメッシュ（[DeformerItem.value] と同じ形で読む） */
val ArtMeshItem.value: CArtMesh get() = artMesh
