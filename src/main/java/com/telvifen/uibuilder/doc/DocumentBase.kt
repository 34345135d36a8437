/*
 * Empty abstract base class with no members, extended by CxSerializer.
 */
package com.telvifen.uibuilder.doc

abstract class DocumentBase
