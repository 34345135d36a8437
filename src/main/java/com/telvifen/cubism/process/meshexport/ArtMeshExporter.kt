/*
 * Collects every CArtMesh in the model and encodes each one's GUID, positions, indices and UVs in
 * two ways. One is Java object serialization into a byte buffer; the other is a comma-separated
 * text dump. Profiler times each stage. The method returns nothing: it prints the text dump and
 * the buffer size to stdout.
 */
package com.telvifen.cubism.process.meshexport

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.util.Profiler
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

internal object ArtMeshExporter {

    /**
     * @param model 対象モデル
     */
    fun export(model: CModel) {
        Profiler.start("find entities")
        // Entities that are not art meshes are skipped.
        val meshes = model.traverseAll().filterIsInstance<CArtMesh>()
        Profiler.stop("find entities", 0L)

        Profiler.start("create byte array")
        // A 1 MiB initial capacity; the buffer grows as needed.
        val ba = ByteArrayOutputStream(1024 * 1024)
        val os = ObjectOutputStream(ba)
        // Every art mesh must hold a non-null mesh, or the !! throws NullPointerException and the
        // export stops.
        meshes.forEach { entity ->
            os.writeUTF(entity.guid.uuidString)
            os.writeObject(entity.meshContainer.mesh!!.positions)
            os.writeObject(entity.meshContainer.mesh!!.indices)
            os.writeObject(entity.meshContainer.mesh!!.uvs)
        }
        val ba2 = ba.toByteArray()
        Profiler.stop("create byte array", 0L)

        Profiler.start("create str")
        val baStr = StringBuffer()
        baStr.append("[")
        // Meshes get no separator between them, and every value keeps a trailing comma; positions
        // [1.0, 2.0] become "positions:1.0,2.0,".
        meshes.forEach { entity ->
            baStr.append("artMeshId:").append(entity.guid.uuidString)
            baStr.append("positions:")
            entity.meshContainer.mesh!!.positions
                .forEach { baStr.append(it).append(",") }
            baStr.append("indices:")
            entity.meshContainer.mesh!!.indices
                .forEach { baStr.append(it).append(",") }
            baStr.append("uvs:")
            entity.meshContainer.mesh!!.uvs
                .forEach { baStr.append(it).append(",") }
        }
        val ba3 = baStr.toString()
        Profiler.stop("create str", 0L)

        Profiler.start("create json")
        val baJson = "[" + meshes.joinToString(",", transform = { "\"" + it.guid.uuidString + "\"" })
        Profiler.stop("create json", 0L)

        println(ba3)
        // Integer division truncates, so 1536 bytes prints "ba : 1 KB" and anything under 1024
        // prints 0 KB.
        val baJsonStr = "ba : " + ba2.size / 1024 + " KB"
        println(baJsonStr)
    }

}
