/*
 * Stores a property's name, text and default value, and prints them to standard output.
 */
package com.telvifen.graphics3d.shader

class ShaderProperty(
		private val name: String ="not init",
		private val text: String ="not init",
		private val defaultValue: String ="not init"
){

	fun print() {
        println("ShaderProperty( " + name + " / " + text + " / " + defaultValue + " )")
    }
}
