/*
 * Builds mesh and line entities for basic shapes. Solid shapes get a material with the
 * directional-light shader and a premultiplied base colour. Their vertex, normal and index arrays
 * are computed here, and GCubeEntity also uses the cube mesh. Panels use the unlit colour shader,
 * and lines come from the line entity classes.
 */
package com.telvifen.graphics3d.geometry

import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh3
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector3
import com.telvifen.type.CColor
import kotlin.math.cos
import kotlin.math.sin

/**
 * 基本形状のエンティティを作る。立体は原点中心で大きさ1（球・円筒は直径1）。
 */
object GeometryFactory {
    val instance get() = this

    /**
     * The colour is stored premultiplied under "baseColor" in the material's untargeted values.
     */
    private fun colorMaterial(name: String, color: CColor = CColor.defaultColor()) = GMaterial(name).apply {
        shader = BuiltinShaders.simpleDirectionalLight
        setColor("baseColor", color.toPremultiplied())
    }

    fun createCube(name: String = "Cube"): GSimpleMeshEntity =
        GSimpleMeshEntity(name, colorMaterial(name)).apply { meshContainer.mesh = cubeMesh() }

    /** 立方体のメッシュ（カメラの模型などに使う） */
    fun createMesh(name: String): GSimpleMeshEntity = createCube(name)

    fun createSphere(name: String = "Sphere", slices: Int = 24, stacks: Int = 16): GSimpleMeshEntity {
        val positions = ArrayList<Float>()
        val normals = ArrayList<Float>()
        // Builds a (stacks+1)×(slices+1) grid. phi runs from 0 at the top (y=+0.5) to pi at the
        // bottom, and theta repeats its first column at 2pi so the seam has its own vertices.
        for (j in 0..stacks) {
            val phi = Math.PI * j / stacks
            for (i in 0..slices) {
                val theta = 2 * Math.PI * i / slices
                val nx = (sin(phi) * cos(theta)).toFloat()
                val ny = cos(phi).toFloat()
                val nz = (sin(phi) * sin(theta)).toFloat()
                normals += listOf(nx, ny, nz)
                // Positions are the unit normals scaled by 0.5, which gives a diameter of 1.
                positions += listOf(nx * 0.5f, ny * 0.5f, nz * 0.5f)
            }
        }
        val indices = ArrayList<Int>()
        for (j in 0 until stacks) {
            for (i in 0 until slices) {
                // a is a grid vertex and b is the vertex below it, and each cell becomes two
                // triangles. The defaults of 24 by 16 give 425 vertices and 2304 indices.
                val a = j * (slices + 1) + i
                val b = a + slices + 1
                indices += listOf(a, b, a + 1, a + 1, b, b + 1)
            }
        }
        return meshEntity(name, positions.toFloatArray(), normals.toFloatArray(), indices.toIntArray())
    }

    fun createCylinder(name: String = "Cylinder", slices: Int = 24): GSimpleMeshEntity {
        val positions = ArrayList<Float>()
        val normals = ArrayList<Float>()
        val indices = ArrayList<Int>()
        // 側面
        for (i in 0..slices) {
            val t = 2 * Math.PI * i / slices
            val x = cos(t).toFloat()
            val z = sin(t).toFloat()
            // Side vertices alternate bottom then top for each column: vertex 2i is at y=-0.5 and
            // vertex 2i+1 at y=+0.5, both with radial normals.
            positions += listOf(x * 0.5f, -0.5f, z * 0.5f, x * 0.5f, 0.5f, z * 0.5f)
            normals += listOf(x, 0f, z, x, 0f, z)
        }
        for (i in 0 until slices) {
            val a = i * 2
            // Each column pair and the next one form a quad, wound so that its right-hand normal
            // points outward.
            indices += listOf(a, a + 1, a + 2, a + 2, a + 1, a + 3)
        }
        // ふた
        for (y in listOf(-0.5f, 0.5f)) {
            // The index is captured before appending, so it is the index of the cap's centre
            // vertex.
            val center = positions.size / 3
            positions += listOf(0f, y, 0f)
            // The caps get vertices of their own with flat ±y normals, so the edge where a cap
            // meets the side stays hard.
            normals += listOf(0f, if (y > 0) 1f else -1f, 0f)
            for (i in 0..slices) {
                val t = 2 * Math.PI * i / slices
                positions += listOf(cos(t).toFloat() * 0.5f, y, sin(t).toFloat() * 0.5f)
                normals += listOf(0f, if (y > 0) 1f else -1f, 0f)
            }
            for (i in 0 until slices) {
                // Winding is reversed between the two caps so that each triangle's right-hand
                // normal matches its cap normal. With 24 slices the mesh has 102 vertices and 288
                // indices.
                if (y > 0) indices += listOf(center, center + i + 2, center + i + 1)
                else indices += listOf(center, center + i + 1, center + i + 2)
            }
        }
        return meshEntity(name, positions.toFloatArray(), normals.toFloatArray(), indices.toIntArray())
    }

    private fun meshEntity(name: String, positions: FloatArray, normals: FloatArray, indices: IntArray) =
        GSimpleMeshEntity(name, colorMaterial(name)).apply {
            meshContainer.mesh = GMesh3().also {
                it.positions = positions
                it.normals = normals
                it.indices = indices
            }
        }

    /** from から to への線分 */
    fun createLine(name: String, from: GVector3, to: GVector3): GLinesEntity =
        GLinesEntity(name, listOf(GVector3(from), GVector3(to)))

    /**
     * The box uses GBoxLineEntity's default line width and colour at z 0.
     */
    fun createLineBox(name: String, rect: GRectF): GSimpleLinesEntity = GBoxLineEntity(name, rect, 0f)

    /** 矩形 rect（省略時は原点中心の一辺2）を color で塗る板 */
    fun createPanel(name: String, rect: GRectF = GRectF(-1f, -1f, 2f, 2f), color: CColor = CColor.defaultColor()): GSimpleMeshEntity =
        GSimpleMeshEntity(name, GMaterial(name).apply {
            shader = BuiltinShaders.simpleColor
            setColor("baseColor", color.toPremultiplied())
        }).apply {
            meshContainer.mesh = GMesh3().also {
                val x0 = rect.x
                val y0 = rect.y
                val x1 = rect.x + rect.width
                val y1 = rect.y + rect.height
                // The panel uses the same corner order and triangles as GImageEntity, with v=0 on
                // the y0 edge; the default rect spans -1 to 1.
                it.positions = floatArrayOf(x0, y0, 0f, x1, y0, 0f, x0, y1, 0f, x1, y1, 0f)
                it.uvs = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
                it.indices = intArrayOf(0, 1, 2, 1, 3, 2)
            }
        }

    /** 原点中心・一辺1の立方体（面ごとに法線を持つ） */
    fun cubeMesh(): GMesh3 {
        val faces = arrayOf(
            floatArrayOf(0f, 0f, 1f), floatArrayOf(0f, 0f, -1f),
            floatArrayOf(1f, 0f, 0f), floatArrayOf(-1f, 0f, 0f),
            floatArrayOf(0f, 1f, 0f), floatArrayOf(0f, -1f, 0f)
        )
        val positions = FloatArray(6 * 4 * 3)
        val normals = FloatArray(6 * 4 * 3)
        val indices = IntArray(6 * 6)
        // For each face normal n, u lies in the face plane: (1,0,0) for the ±y faces and
        // (n.z,0,-n.x) otherwise, for example (0,0,-1) for +x.
        for ((f, n) in faces.withIndex()) {
            // 面の法線に直交する2軸
            val u = if (n[1] != 0f) floatArrayOf(1f, 0f, 0f) else floatArrayOf(n[2] - 0f, 0f, -n[0]).let {
                if (it.all { v -> v == 0f }) floatArrayOf(1f, 0f, 0f) else it
            }
            // Because v = n × u, the vectors u, v and n are right-handed, and the corner order
            // below winds each face counter-clockwise around its normal.
            val v = floatArrayOf(n[1] * u[2] - n[2] * u[1], n[2] * u[0] - n[0] * u[2], n[0] * u[1] - n[1] * u[0])
            val corners = listOf(-1f to -1f, 1f to -1f, 1f to 1f, -1f to 1f)
            for ((k, c) in corners.withIndex()) {
                val idx = (f * 4 + k) * 3
                for (a in 0..2) {
                    // For the +z face, corner (-1,-1) gives (-0.5,-0.5,0.5); each face gets four
                    // vertices of its own carrying its normal.
                    positions[idx + a] = 0.5f * (n[a] + c.first * u[a] + c.second * v[a])
                    normals[idx + a] = n[a]
                }
            }
            val base = f * 4
            // Each face has two triangles, for totals of 24 vertices and 36 indices.
            intArrayOf(base, base + 1, base + 2, base, base + 2, base + 3).copyInto(indices, f * 6)
        }
        return GMesh3().also {
            it.positions = positions
            it.normals = normals
            it.indices = indices
        }
    }
}
