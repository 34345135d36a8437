/*
 * Answers target and flag queries over a fixed list of named properties, matching names against
 * the first property found. The reset methods change isTarget in place on the property objects
 * themselves, so the change is seen by anyone else holding those objects.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerForm

class PropertyList (targetProperties: List<NamedProperty>) {

  companion object {
    /** 未登録でも有効とみなすリフレクトのプロパティ名リスト */
    private val reflectPropertyNames = listOf<String>(
      CRotationDeformerForm.RotationPropertyName.IS_REFLECT_X.toString(),
      CRotationDeformerForm.RotationPropertyName.IS_REFLECT_Y.toString()
    )
  }


  private val properties = targetProperties


  /** プロパティが有効かどうか取得
  @param name プロパティ名
  @return プロパティが有効ならtrue/無効ならfalse
   */
  fun isPropertyEnabled(name: String): Boolean {
    // An unregistered name counts as enabled. With JVM assertions on, that name must be one of the
    // two reflect names or the assert fails.
    val property = properties.find { it.name == name }
    if(property != null) return property.isTarget

    // プロパティが未登録の場合
    assert(reflectPropertyNames.contains(name)) { "forget set property" }
    return true
  }


  /** フラグが立っているプロパティがあるかを取得
  @return フラグが立っているプロパティならtrue/ひとつもなければfalse
   */
  fun hasAnyFlagged(): Boolean {
    return properties.firstOrNull { it.isActive() } != null
  }


  /** ターゲットかつ同じ点数を必要とするプロパティがあるかを取得
  @return 該当するプロパティがあればtrue/ひとつもなければfalse
   */
  fun hasAnyTargetMatch(): Boolean {
    return properties.firstOrNull { it.isTarget && it.requiresSamePointSize } != null
  }


  /** プロパティを取得
  @param name プロパティ名
  @return プロパティ
   */
  fun<T : NamedProperty> requireProperty(name: String): T {
    // Throws NullPointerException when no property has the name. The cast to T is unchecked, so a
    // wrong type only fails later, where the caller uses the result.
    return properties.find { it.name == name }!! as T
  }


  /** 不透明度・描画順・乗算色・スクリーン色のプロパティのターゲットを外す */
  fun resetBlendProperties() {
    val blendPropertyNames = listOf(
      ACForm.PropertyName.OPACITY.toString(),
      ACForm.PropertyName.DRAW_ORDER.toString(),
      ACForm.PropertyName.COLOR_MULTIPLY.toString(),
      ACForm.PropertyName.COLOR_SCREEN.toString()
    )
    blendPropertyNames.forEach { propertyName ->
      properties.find { it.name == propertyName }?.isTarget = false
    }
  }


  /** 同じ点数を必要とするプロパティのターゲットフラグを外す */
  fun clearTargetFlags() {
    properties.forEach {
      // Properties that do not require the same point count keep their flag.
      if(it.requiresSamePointSize) it.isTarget = false
    }
  }


  /** 登録されていてターゲットになっているプロパティならtrue */
  fun isTarget(name: String): Boolean = properties.find { it.name == name }?.isTarget == true
}
