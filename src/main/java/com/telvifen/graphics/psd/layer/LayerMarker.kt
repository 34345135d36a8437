/*
 * Declares no members, so implementing it adds a shared type but no behaviour.
 */
package com.telvifen.graphics.psd.layer

interface LayerMarker
