/*
 * Reads and writes shader definitions as XML documents whose root element is "shader". Loading
 * from a URL, a file or a string always goes through parseShader, which fills either a GShader
 * passed in by the caller or a new one. The URL and file loaders then record the source in
 * xmlFile. Saving builds a JDOM document from the shader's blend, stencil, cull, transparency and
 * source fields, writes it, and then records the target file. Enum attributes are stored by
 * constant name, so the names the writer produces with toString are the names valueOf reads back.
 */
package com.telvifen.graphics3d.shader

import com.telvifen.util.DebugUtil
import com.telvifen.util.FileUtil
import com.telvifen.util.ResourceUrls
import com.telvifen.util.XmlUtil
import org.jdom.CDATA
import org.jdom.Comment
import org.jdom.Document
import org.jdom.Element
import org.jdom.output.Format
import res.Core_Res
import java.io.File
import java.net.URL

object ShaderXmlIo {

    /**
     * Each access parses the bundled sample again and returns a new instance, not a cached one.
     */
    val sample: GShader?
        get() = loadFromUrl(Core_Res.getResource("values/shader/__sample/shader_simple1.xml"), null)


    /**
     * The URL's path serves only as the debug name. If parsing returns null, xmlFile is not set.
     */
    fun loadFromUrl(url: URL, shader: GShader? = null): GShader? {
        val xmlStr = ResourceUrls.resolveUrl(url, "UTF-8")
		val shader2 = loadFromString(xmlStr, url.getFile(), shader)
		shader2?.xmlFile = ResourceUrls.urlToFile(url)
		return shader2
	}


	/**
	 * Same as loadFromUrl, but the debug name is only the file's name, without its directory.
	 */
	fun loadFromFile(file: File, shader: GShader?): GShader? {
        val xmlStr = FileUtil.readFileText(file, "UTF-8")
		val shader2 = loadFromString(xmlStr, file.name, shader)
		shader2?.xmlFile = file
		return shader2
	}

	fun loadFromString(xmlText: String, fileNameForDebug: String, shaderReuse: GShader?): GShader? {
        return parseShader(xmlText, fileNameForDebug, shaderReuse)
	}


	/**
	 * xmlFile is assigned only after the write returns, so if writing throws, the shader keeps its
	 * previous file.
	 */
	fun saveToFile(file: File, shader: GShader) {
        writeShader(file, shader)
		shader.xmlFile = file
    }


    /**
     * Returns null only when the text does not parse as XML. A missing vertex or fragment element,
     * or one with no CDATA section, throws instead. When a shader is reused, sections absent from
     * the XML leave its existing values in place, so earlier blend, stencil, cull, transparency,
     * geometry or property settings survive.
     */
    private fun parseShader(xmlText: String, fileNameForDebug: String, shaderMaybeReuse: GShader?): GShader? {// nullable
        val doc = XmlUtil.parseString(xmlText)?: return null
		val root: Element = doc.rootElement
		DebugUtil.assertTrue { root.name == "shader" }
		val shader = shaderMaybeReuse?: GShader()
		// A missing name attribute gives "Untitled Shader", and xmlShaderName copies whichever
		// name results.
		shader.name = root.getAttributeValue("name")?: "Untitled Shader"
		shader.xmlShaderName = shader.name
		shader.fileNameForDebug = fileNameForDebug
		// The property list is replaced only when a properties element exists. Non-Element
		// children are dropped before mapping.
		root.getChild("properties")?.let { propertiesE ->
			val propertyEs: List<*>? = propertiesE.getChildren("property")
			shader.properties = propertyEs?.filterIsInstance<Element>()
			?.map { propertyE -> parseProperty(propertyE) }
		}
		// Each alpha factor falls back to its color attribute. For example, <blend srcColor="X"/>
		// sets both srcColor and srcAlpha to X, while dstColor and dstAlpha keep their current
		// values.
		root.getChild("blend")?.let {blendE ->
			val srcColor: String? = blendE.getAttributeValue("srcColor")
			val srcAlpha: String? = blendE.getAttributeValue("srcAlpha")
			val dstColor: String? = blendE.getAttributeValue("dstColor")
			val dstAlpha: String? = blendE.getAttributeValue("dstAlpha")
			shader.blend.srcColor = resolveBlendType(shader.blend.srcColor, srcColor, null)
			shader.blend.srcAlpha = resolveBlendType(shader.blend.srcAlpha, srcAlpha, srcColor)
			shader.blend.dstColor = resolveBlendType(shader.blend.dstColor, dstColor, null)
			shader.blend.dstAlpha = resolveBlendType(shader.blend.dstAlpha, dstAlpha, dstColor)
		}
		// Every stencil attribute is optional. A name unknown to valueOf throws
		// IllegalArgumentException, and a non-numeric ref throws NumberFormatException.
		root.getChild("stencilTest")?.let { stencilTestE ->

            stencilTestE.getAttributeValue("enable")?.let {
				// toBoolean yields true only for "true", ignoring case. Any other text disables
				// the stencil test.
				shader.stencilTest.isEnable = it.toBoolean()
            }

            stencilTestE.getAttributeValue("func")?.let {
				shader.stencilTest.func = StencilFunc.valueOf(it)
            }

            stencilTestE.getAttributeValue("ref")?.let {
				shader.stencilTest.ref =it.toInt()
            }

            stencilTestE.getAttributeValue("mask")?.let {
				// Integer.decode accepts "0x" hex and leading-zero octal, so "0xFF" gives 255 and
				// "010" gives 8. The writer emits plain decimal, which reads back unchanged.
				shader.stencilTest.mask =Integer.decode(it)
            }
            stencilTestE.getAttributeValue("fail")?.let {
				shader.stencilTest.fail =StencilOp.valueOf(it)
            }
            stencilTestE.getAttributeValue("zfail")?.let {
				shader.stencilTest.zfail =StencilOp.valueOf(it)
            }
            stencilTestE.getAttributeValue("zpass")?.let {
				shader.stencilTest.zpass =StencilOp.valueOf(it)
            }
        }
		root.getChild("cull")?.let { cullE ->
			cullE.getAttributeValue("mode")?.let {
				shader.cullFace = CullFace.valueOf(it)
			}
		}
		root.getChild("transparent")?.let { transparentE ->
			transparentE.getAttributeValue("type")?.let {
				shader.transparent = Transparent.valueOf(it)
			}
		}
		// Takes the first CDATA section, trimmed. Plain text outside CDATA is ignored.
		root.getChild("vertex")!!.let { vertexE ->
			shader.vertexSource = vertexE.content.filterIsInstance<CDATA>()
                .mapNotNull { cDATA -> cDATA.text?.trim()}.firstOrNull()!!
		}
		// Geometry is optional, but a geometry element without CDATA throws just as vertex does.
		root.getChild("geometry")?.let {geometryE ->
			shader.geometrySource = geometryE.content.filterIsInstance<CDATA>()
                .mapNotNull { cDATA -> cDATA.text?.trim()}.firstOrNull()!!
		}
		root.getChild("fragment")!!.let { fragmentE ->
			shader.fragmentSource = fragmentE.content.filterIsInstance<CDATA>()
                .mapNotNull { cDATA -> cDATA.text?.trim()}.firstOrNull()!!
		}

        return shader
    }

	private fun writeShader(file: File, shader: GShader) {
        val doc = Document()

        val rootE = Element("shader")
		rootE.setAttribute("name", shader.name)
		rootE.setAttribute("language", "GLSL")
		val propertiesE = Element("properties")
        val propertyE_tex0 = Element("property")
		propertyE_tex0.setAttribute("name", "s_texture0")
		propertyE_tex0.setAttribute("text", "Texture")
		propertyE_tex0.setAttribute("default", "red")
		propertiesE.addContent(propertyE_tex0)
		rootE.addContent(propertiesE)
		val blendE = Element("blend")
		blendE.setAttribute("srcColor", shader.blend.srcColor.toString())
		blendE.setAttribute("dstColor", shader.blend.dstColor.toString())
		blendE.setAttribute("srcAlpha", shader.blend.srcAlpha.toString())
		blendE.setAttribute("dstAlpha", shader.blend.dstAlpha.toString())
		rootE.addContent(blendE)
		val stencilTestE = Element("stencilTest")
		stencilTestE.setAttribute("enable", shader.stencilTest.isEnable.toString())
		stencilTestE.setAttribute("func", shader.stencilTest.func.toString())
		stencilTestE.setAttribute("ref", shader.stencilTest.ref.toString())
		stencilTestE.setAttribute("mask", shader.stencilTest.mask.toString())
		stencilTestE.setAttribute("fail", shader.stencilTest.fail.toString())
		stencilTestE.setAttribute("zfail", shader.stencilTest.zfail.toString())
		stencilTestE.setAttribute("zpass", shader.stencilTest.zpass.toString())
		rootE.addContent(stencilTestE)
		val cullE = Element("cull")
		cullE.setAttribute("mode", shader.cullFace.toString())
		rootE.addContent(cullE)
		// The transparent element is left out for OPAQUE. On reload, the shader being filled then
		// keeps whatever transparency it already had.
		if (shader.transparent != Transparent.OPAQUE) {
			val transparentE = Element("transparent")
			transparentE.setAttribute("type", shader.transparent.toString())
			rootE.addContent(transparentE)
		}
		rootE.addContent(Comment("#############################  VERTEX  #############################"))
        val vertexE = Element("vertex")
		// The source is padded with blank lines for readability. parseShader trims them, so the
		// source survives a save and reload.
		vertexE.addContent(CDATA("\n\n" + shader.vertexSource + "\n\n"))
		rootE.addContent(vertexE)
		rootE.addContent(Comment("############################  GEOMETRY  ############################"))
        val geometryE = Element("geometry")
		geometryE.addContent(CDATA("\n\n" + shader.geometrySource + "\n\n"))
		rootE.addContent(geometryE)
		rootE.addContent(Comment("############################  FRAGMENT  ############################"))
        val fragmentE = Element("fragment")
		fragmentE.addContent(CDATA("\n\n" + shader.fragmentSource + "\n\n"))
		rootE.addContent(fragmentE)
		doc.rootElement = rootE

        // The PRESERVE text mode keeps the CDATA text exactly as written, and four spaces are used
        // for indentation.
        XmlUtil.writeDocument(file, doc, "    ", Format.TextMode.PRESERVE)
    }


    /**
     * The XML attribute "default" supplies defaultValue. Arguments are matched to the constructor
     * by position: name, text, default.
     */
    private fun parseProperty(propertyE: Element): ShaderProperty {
        return ShaderProperty(
                propertyE.getAttributeValue("name"),
                propertyE.getAttributeValue("text"),
                propertyE.getAttributeValue("default"))
    }


	/**
	 * Precedence is the explicit attribute, then the fallback base, then the current value. For
	 * example, attr=null with base="X" gives BlendType.valueOf("X").
	 */
	fun resolveBlendType(target: BlendType, attr: String?, base: String?): BlendType {
		return if (attr != null) {
			BlendType.valueOf(attr)
		} else if (base != null) {
			BlendType.valueOf(base)
		} else {
			target
		}
    }

}
