/*
 * Names the easing curves that AnimatedFloat passes to MathUtils.ease. LINEAR stands alone, STEP
 * has in and out forms, and every other family has in, out, in-out and out-in variants.
 */
package com.telvifen.cubism.web

enum class Easing {
  LINEAR,
  STEP_IN,
  STEP_OUT,

  QUAD_IN,
  QUAD_OUT,
  QUAD_INOUT,
  QUAD_OUTIN,

  CUBIC_IN,
  CUBIC_OUT,
  CUBIC_INOUT,
  CUBIC_OUTIN,

  SIN_IN,
  SIN_OUT,
  SIN_INOUT,
  SIN_OUTIN,

  EXP_IN,
  EXP_OUT,
  EXP_INOUT,
  EXP_OUTIN,

  CIRCLE_IN,
  CIRCLE_OUT,
  CIRCLE_INOUT,
  CIRCLE_OUTIN,

  ELASTIC_IN,
  ELASTIC_OUT,
  ELASTIC_INOUT,
  ELASTIC_OUTIN,

  BACK_IN,
  BACK_OUT,
  BACK_INOUT,
  BACK_OUTIN,

  BOUNCE_IN,
  BOUNCE_OUT,
  BOUNCE_INOUT,
  BOUNCE_OUTIN,
}
