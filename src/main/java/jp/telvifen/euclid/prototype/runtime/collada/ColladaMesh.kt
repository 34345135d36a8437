/*
 * Loads a single COLLADA mesh from an XML file with JDOM: positions, optional normals and texture
 * coordinates, triangle indices, an optional joint hierarchy and optional skin data. All of these
 * can be read from outside but are set only here. load must run before scale, which dereferences
 * vertices with !!. Geometry lookups throw when a required element is missing or duplicated, while
 * any failure in the skin section is printed and leaves skin null. bounds recomputes an
 * axis-aligned box from the positions on every access, and scale multiplies positions, joint
 * matrices and inverse bind matrices by one factor.
 */
package jp.telvifen.euclid.prototype.runtime.collada

import app.text.lang
import com.telvifen.graphics3d.type.GBounds
import jp.telvifen.euclid.prototype.runtime.math.Matrix
import org.jdom.Element
import org.jdom.input.SAXBuilder
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import java.io.File
import java.io.StringReader
import java.util.ArrayList

class ColladaMesh {

    var vertexCount = 0
        private set

    /**
     * Number of accessor params per position; load accepts only 3, and only when assertions are
     * enabled.
     */
    var elementsPerVertex = 0
        private set

    /**
     * Stays 0 when the mesh has no normal input.
     */
    var normalElementCount = 0
        private set

    var reserved = 0
        private set

    /**
     * Number of input elements under triangles; each triangle corner carries one index per input
     * in indices.
     */
    var triangleInputCount = 0
        private set

    var indices: IntArray? = null
        private set

    var joints: Array<JointNode>? = null
        private set
    var skin: SkinData? = null
        private set

    var vertices: FloatArray? = null
        private set
    var normals: FloatArray? = null
        private set
    var texCoords: FloatArray? = null
        private set

    /**
     * Meter value from asset/unit, or 1.0 when that element is absent; scale reads it only to
     * decide whether to warn.
     */
    private var unitScale = 1.0f

    /**
     * 現在の状態のバウンディングボックスを計算します。
     */
    val bounds: GBounds
        get() {
            // With no vertices an empty GBounds is returned. An empty array instead yields min at
            // Float.MAX_VALUE and max at -Float.MAX_VALUE.
            val cVertices = vertices ?: return GBounds()
            val nowBounds = GBounds()
            var xMin = Float.MAX_VALUE
            var yMin = Float.MAX_VALUE
            var zMin = Float.MAX_VALUE
            var xMax = -Float.MAX_VALUE
            var yMax = -Float.MAX_VALUE
            var zMax = -Float.MAX_VALUE
            // Integer division ignores trailing floats, e.g. 7 floats give 2 vertices.
            val vc = cVertices.size / 3
            for (i in 0..vc - 1) {
                val x = cVertices[i * 3]
                val y = cVertices[i * 3 + 1]
                val z = cVertices[i * 3 + 2]
                if (x < xMin) xMin = x
                if (x > xMax) xMax = x
                if (y < yMin) yMin = y
                if (y > yMax) yMax = y
                if (z < zMin) zMin = z
                if (z > zMax) zMax = z
            }
            nowBounds.min.set(xMin, yMin, zMin)
            nowBounds.max.set(xMax, yMax, zMax)
            return nowBounds
        }

    fun scale(meter: Float) {

        // Warns when the file's unit exceeds about 0.01 m, e.g. meter="1" prints the warning and
        // meter="0.01" does not.
        if (unitScale > 0.0101f) System.err
                .printf(lang("想定（対応）していないデータ形式(mで作成または、cm->m補正あり)の可能性があります : \t\t\t\t\t@@Collada\n"))

        // バーテックスは一つ配列なので個別に実装
        vertices!!.indices.forEach { vertices!![it] = vertices!![it] * meter }

        // ボーンツリーのスケール
        if (joints != null) {
            for (i in joints!!.indices) {
                val j = joints!![i]
                // Each joint matrix is decomposed, the decomposition is scaled, and the result is
                // composed back into the same matrix. Normals and texture coordinates are never
                // scaled.
                val decom = j.matrix.decompose()
                decom.scale(meter)

                j.matrix.compose(decom)
            }
        }


        if (skin != null) {
            for (i in skin!!.inverseBindMatrices.indices) {
                val m = skin!!.inverseBindMatrices[i].decompose()
                m.scale(meter)
                skin!!.inverseBindMatrices[i].compose(m)
            }
        }
    }

    fun load(source: File) {
        val builder = SAXBuilder()
        // Every external entity resolves to empty input, so a referenced DTD is not read.
        builder.setEntityResolver(EntityResolver { _, _ -> InputSource(StringReader("")) })
        val doc = builder.build(source)
        val root = doc.rootElement

        // selectSingle throws on zero or several matches, so only files with exactly one mesh
        // load.
        val geometryMesh = XmlQuery.selectSingle(root, ".//library_geometries//geometry//mesh")

        // unitを取得
        run {
            val unitElement: Element?
            unitElement = XmlQuery.selectOptional(root, ".//asset//unit")
            if (unitElement != null) {
                unitScale = unitElement.getAttributeValue("meter").toFloat()
            }
        }

        // Positions are required. Normals are looked up under vertices and texture coordinates
        // under triangles, and both may be absent.
        val vertexDataSource = XmlQuery.selectSingle(geometryMesh, ".//vertices//input[@semantic='POSITION']")
        val normalDataSource = XmlQuery.selectOptional(geometryMesh, ".//vertices//input[@semantic='NORMAL']")
        val textCoordDataSource = XmlQuery.selectOptional(geometryMesh, ".//triangles//input[@semantic='TEXCOORD']")

        // vertices
        var floatSrcId = vertexDataSource.getAttributeValue("source")
        // The source attribute is a URI fragment; dropping the leading '#' gives the id of the
        // float source, e.g. "#pos" becomes "pos".
        floatSrcId = floatSrcId.substring(1)
        var param = TreeItem.format(".//source[@id='%s']//technique_common/accessor/param", floatSrcId)

        elementsPerVertex = XmlQuery.selectAll(geometryMesh, param).size
        // Kotlin assert checks only when JVM assertions are enabled; otherwise other widths load
        // unchecked.
        assert(elementsPerVertex == 3) { "vertex elements : " + elementsPerVertex + " is not supported." }
        vertices = TreeItem.floatArrayById(geometryMesh, floatSrcId)
        assert(vertices != null)
        var path = TreeItem.format(".//source[@id='%s']//technique_common/accessor", floatSrcId)
        val vertexAccessor = XmlQuery.selectSingle(geometryMesh, path)
        vertexCount = vertexAccessor.getAttributeValue("count").toInt()
        // Example: 24 floats with 3 elements per vertex require count 8.
        assert(vertexCount == vertices!!.size / elementsPerVertex)

        // normal
        if (normalDataSource != null) {
            floatSrcId = normalDataSource.getAttributeValue("source")
            floatSrcId = floatSrcId.substring(1)
            normals = TreeItem.floatArrayById(geometryMesh, floatSrcId)
            assert(normals != null)

            param = TreeItem.format(".//source[@id='%s']//technique_common/accessor/param", floatSrcId)
            normalElementCount = XmlQuery.selectAll(geometryMesh, param).size
            assert(normalElementCount == 3) { "normal elements : " + normalElementCount + " is not supported." }
        }
        // textCoord
        if (textCoordDataSource != null) {
            floatSrcId = textCoordDataSource.getAttributeValue("source")
            floatSrcId = floatSrcId.substring(1)
            texCoords = TreeItem.floatArrayById(geometryMesh, floatSrcId)
            assert(texCoords != null)
        }

        // triangles
        path = ".//triangles"
        val triangles = XmlQuery.selectSingle(geometryMesh, path)
        val triangleCount = triangles.getAttributeValue("count").toInt()
        val primitiveData = XmlQuery.selectSingle(triangles, ".//p").value

        triangleInputCount = XmlQuery.selectAll(geometryMesh, ".//triangles/input").size

        // Expected index total, e.g. 12 triangles with VERTEX, NORMAL and TEXCOORD inputs give 12
        // * 3 * 3 = 108 ints.
        indices = TreeItem.parseIndices(primitiveData, triangleCount * triangleInputCount * 3)

        // ボーンの親子構造
        val jointRoot = XmlQuery.selectOptional(root, ".//library_visual_scenes//visual_scene/node[@type='JOINT']")

        if (jointRoot != null) {
            val tree = ArrayList<JointNode>()
            // The root gets parent index -1; buildJointTree assigns the rest in depth-first order.
            buildJointTree(-1, jointRoot, tree)
            joints = tree.toTypedArray()
        }

        // スキンコントローラ

        try {
            val skinControllerRoot = XmlQuery.selectOptional(root, ".//library_controllers//controller//skin")
            if (jointRoot != null && skinControllerRoot != null) {
                val data = SkinData()
                skin = data
                // オブジェクト空間の基準
                val bindShapeMatrixData = XmlQuery.selectSingle(skinControllerRoot, ".//bind_shape_matrix").value
                data.bindShapeMatrix = Matrix.parse(bindShapeMatrixData, " ", true)

                // 逆バインド行列
                var jointInput = XmlQuery.selectSingle(skinControllerRoot, ".//joints//input[@semantic='JOINT']")
                var ibmInput = XmlQuery.selectSingle(skinControllerRoot, ".//joints//input[@semantic='INV_BIND_MATRIX']")
                var jointSourceId = jointInput.getAttributeValue("source")
                val ibmSourceId = ibmInput.getAttributeValue("source")

                data.jointIndices = TreeItem.intArrayById(skinControllerRoot, jointSourceId)


                val ibmSource = TreeItem.floatArrayById(skinControllerRoot, ibmSourceId)
                // Each inverse bind matrix takes 16 floats, e.g. 48 floats give 3 matrices read
                // from offsets 0, 16 and 32.
                data.inverseBindMatrices = arrayOfNulls(ibmSource.size / 16)
                data.inverseBindMatrices.indices.forEach {
                    data.inverseBindMatrices[it] = Matrix.fromArray(true, ibmSource, it * 16)
                }

                // ウェイト

                val vertexCount = XmlQuery.selectSingle(skinControllerRoot, ".//vertex_weights").getAttributeValue("count").toInt()
                val wightInput = XmlQuery.selectSingle(skinControllerRoot, ".//vertex_weights//input[@semantic='WEIGHT']")
                val vertex2jointCount = XmlQuery.selectSingle(skinControllerRoot, ".//vertex_weights//vcount")
                val vertexJointIndex = XmlQuery.selectSingle(skinControllerRoot, ".//vertex_weights//v")

                val wightSourceId = wightInput.getAttributeValue("source")
                val v2jCountData = vertex2jointCount.value
                val v2jIndexData = vertexJointIndex.value

                data.weights = TreeItem.floatArrayById(skinControllerRoot, wightSourceId)

                // 入力を数える
                data.inputCount = XmlQuery.selectAll(skinControllerRoot, TreeItem.resolve(".//vertex_weights//input")).size

                // 頂点ごとのボーン割り当て数
                data.vertexJointCounts = TreeItem.parseCounts(v2jCountData, vertexCount)

                // 割り当ての合計数を数える
                var totalAssignedJoints = 0
                for (i in 0..vertexCount - 1) {
                    // Only the low 8 bits of each count are summed, e.g. 300 adds 44.
                    totalAssignedJoints += 0xff and data.vertexJointCounts[i]
                }

                // vertex_weights (v)
                data.vertexWeightIndices = TreeItem.parseIndices(v2jIndexData, totalAssignedJoints * data.inputCount)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            skin = null
        }
    }

    /**
     * ボーンの木構造を構築します。
     */
    private fun buildJointTree(parentIndex: Int, element: Element, storage: ArrayList<JointNode>): JointNode {
        // Each node must have id, name and sid attributes and a matrix child. A missing one
        // throws, and load does not catch it because the joint tree is built outside the try.
        val node = JointNode()
        node.id = element.getAttribute("id").value
        node.name = element.getAttribute("name").value
        node.sid = element.getAttribute("sid").value
        node.parentIndex = parentIndex
        node.matrix = Matrix.parse(element.getChild("matrix", element.namespace).text, " ", true)
        // The index is taken before add, and children are added after their parent. So storage is
        // in depth-first preorder, and every parentIndex is lower than its child's index.
        node.index = storage.size
        storage.add(node)

        // Only nested node elements in the same namespace are followed; a node without children
        // keeps whatever children JointNode starts with.
        val children = element.getChildren("node", element.namespace)
        if (children.size > 0) {
            node.children = Array(children.size) { i ->
                val child = buildJointTree(node.index, children[i] as Element, storage)
                child
            }
        }
        return node
    }

    companion object
}
