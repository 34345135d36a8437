package com.telvifen.graphics3d.entity

import com.telvifen.type.Guid

/**
 * The identifier of one entity of a scene graph, made anew with each entity (never saved).
 */
class GEntityGuid : Guid()
