/*
 * Wraps a CXDocument and forwards load, root object, path and URL queries to it. The constructors
 * choose the source in three ways: a URL used as given, a File converted to a URL, or a path
 * resolved with the controller's class. The companion holds a shared logger and the two XML
 * namespaces, one without a prefix and one with the prefix cx.
 */
package com.telvifen.ui.cx

import app.text.Messages
import com.telvifen.ui.cx.attribute.CXDocument
import org.apache.logging.log4j.LogManager
import org.jdom.Namespace
import java.io.File
import java.net.URL
import java.util.ResourceBundle

class CXLoader{
    private val impl: CXDocument

    constructor(url : URL, resourceBundle : ResourceBundle?, controller : Any?){
        impl = CXDocument(this, url, resourceBundle, controller)
    }

    constructor(file: File, resourceBundle : ResourceBundle? = null, controller : Any? = null) : this(file.toURI().toURL(), resourceBundle, controller)

    /**
     * Class.getResource resolves a path without a leading slash against the controller class's
     * package and a path with one from the classpath root. A null result becomes an
     * IllegalStateException that lists what to check.
     */
    constructor(cxFilePath: String, resourceBundle : ResourceBundle? = null, controller : Any ){
        try{
            val packageRelativePath = controller.javaClass.getResource(cxFilePath) ?:  // パッケージ内にあるの場合には、urlを直接取得できる
            throw IllegalStateException( Messages.instance.identity(" 正しいURLが見つかりません\n\n")+
                    Messages.instance.identity(" << 対策 >>\n")+
                    Messages.instance.identity("  1. ${cxFilePath} => null(url) (cxFilePathが正しいかご確認下さい)\n")+
                    Messages.instance.identity("  2. 参照元クラスのパッケージが正しいか確認下さい : ${controller.javaClass}\n")
            )
            impl = CXDocument(
                documentLoader = this, url = packageRelativePath, resourceBundle = resourceBundle, controller = controller
            )
        }catch(e : IllegalStateException){
            // 開発時ミス（cxFilePathが間違っている場合の補足）
            CXDocument.logger.error("IllegalStateException CXLoader#init (Wrong file path?) : ${cxFilePath}")
            // Logs the path and then rethrows the same exception. An IllegalStateException raised
            // by the CXDocument constructor is logged with the same message, and other exception
            // types pass through without being logged here.
            throw e
        }
    }


    fun getRootObject() : Any?{
        return impl.getRootObject() // Nodeから、Objectを取り出す
    }

    /**
     * リソースファイル相対パス
     */
    fun getPath() : String {
        return impl.getPath()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> load() : T?{
        return impl.load()
    }

    fun getUrl() : URL{
        return impl.getUrl()
    }

    companion object{
        val logger = LogManager.getLogger()
        val cxuiNamespace = Namespace.getNamespace("http://telvifen.com/cxui/1.0")
        val cxNamespace = Namespace.getNamespace("cx", "http://telvifen.com/cx/1.0")
    }
}
