/*
 * Declares an empty class with no members, constructor logic or behavior.
 */
package com.telvifen.util.property

class PropertyDelegate
