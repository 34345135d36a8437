/*
 * Wraps a PathMatcher as a Kotlin function, so callers can apply it directly to Path values.
 */
package com.telvifen.cubism.appCtrlImpl

import java.nio.file.Path
import java.nio.file.PathMatcher

internal class PathMatchesFunction(val matcher: PathMatcher) :
        Function1<Path, Boolean> {

        override operator fun invoke(path: Path): Boolean {
                return matcher.matches(path)
        }
}
