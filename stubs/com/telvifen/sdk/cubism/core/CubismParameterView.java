// Stand-in for the native model runtime binding (its core library), which is not part of
// this build.
package com.telvifen.sdk.cubism.core;

/** One parameter of a {@link CubismModel}. */
public final class CubismParameterView {

    private final String id;
    private final float minimumValue;
    private final float maximumValue;
    private final float defaultValue;
    private final float[] keyValue;
    private float value;

    CubismParameterView(String id, float minimumValue, float maximumValue, float defaultValue, float[] keyValue) {
        this.id = id;
        this.minimumValue = minimumValue;
        this.maximumValue = maximumValue;
        this.defaultValue = defaultValue;
        this.keyValue = keyValue;
        this.value = defaultValue;
    }

    public String getId() {
        return id;
    }

    public float getMinimumValue() {
        return minimumValue;
    }

    public float getMaximumValue() {
        return maximumValue;
    }

    public float getDefaultValue() {
        return defaultValue;
    }

    /** The value the model takes on its next update. */
    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    /** The parameter values that have keyforms. */
    public float[] getKeyValue() {
        return keyValue;
    }
}
