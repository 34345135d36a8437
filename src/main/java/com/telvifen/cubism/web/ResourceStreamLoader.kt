/*
 * Opens an input stream for a URL. A file URI is read directly, and other URIs are fetched with an
 * HTTP GET that follows redirects. Any failure returns null instead of throwing. loadAsync runs
 * the lookup on a new thread and hands the result to a callback on the Swing event thread. The
 * stream given to onStream is not closed here.
 */
package com.telvifen.cubism.web

import com.telvifen.util.log.AppLogger
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import javax.swing.SwingUtilities

object ResourceStreamLoader {
  /** ストリームを開く(java11以上) */
  fun openStream(url: String, logErrors: Boolean = false): InputStream? {
    val uri = try {
      URI(url)
    } catch (e: Exception) {
      if (logErrors) {
        AppLogger.error("Cannot parse url; message: ${e.message}")
      }
      return null
    }

    // A URI with another scheme, or with none, goes to HttpClient, whose request builder rejects
    // non-HTTP URIs, so the result is null.
    if (uri.scheme == "file") {
      return try {
        uri.toURL().openStream()
      } catch (e: Exception) {
        if (logErrors) {
          AppLogger.error("Cannot get local file stream; message: ${e.message}")
        }
        null
      }
    }

    // Stays -1 in the log when the failure happens before any response arrives.
    var statusCode = -1

    val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

    return try {
      val request = HttpRequest.newBuilder().uri(uri).GET().build()

      // Non-success status codes are treated as errors here; the body stream is closed and null
      // returned.
      val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())

      statusCode = response.statusCode()
      // The body is closed before throwing so the connection is released; the catch below turns
      // the error into null.
      if (statusCode !in 200..299) {
        response.body().close()
        throw IllegalStateException("Unexpected status code")
      }
      response.body()
    } catch (e: Exception) {
      if (logErrors) {
        AppLogger.error("Cannot get stream; statusCode: $statusCode, message: ${e.message}")
      }
      null
    }
  }

  /** 非同期でリソースを取得して、ストリームを渡してコールバックを呼び出す */
  fun loadAsync(url: String, onStream: (InputStream) -> Unit, onMissing: () -> Unit) {
    val thread = Thread {
      // logErrors keeps its default of false, so async failures reach the caller only as
      // onMissing.
      val stream = openStream(url)

      SwingUtilities.invokeLater {
        if (stream != null) {
          onStream(stream)
        } else {
          onMissing()
        }
      }
    }

    thread.start()
  }
}
