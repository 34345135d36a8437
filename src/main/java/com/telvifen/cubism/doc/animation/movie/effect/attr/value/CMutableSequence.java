package com.telvifen.cubism.doc.animation.movie.effect.attr.value;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF;
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr;
import com.telvifen.serialize.SerializableClass;
import com.telvifen.util.async.ActionCallback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import kotlin.Pair;

/**
 * An animation curve: keys ({@link CBezierPt}) sorted by frame, each with the curve type of the
 * segment that starts at it. A segment runs straight (LINEAR), holds one end's value (STEP,
 * INVERSE_STEP) or follows a cubic Bézier through the two keys and their facing handles (BEZIER;
 * SMOOTH works its handles out from the neighbouring keys). Before the first key the curve holds
 * the first key's value, after the last key the last one's; with no key it gives the base value.
 */
@SerializableClass
public class CMutableSequence extends ACValueSequence {

    /** Part of the curve's value range within which thinning may change the curve. */
    private static final double THIN_TOLERANCE = 0.001;

    /**
     * Keys in ascending frame order. The binary searches here rely on it, and update() re-sorts an
     * array that was set out of order.
     */
    private CBezierPt[] points = new CBezierPt[0];

    /** The curve type of keys added outside the existing keys. */
    private CCurveType defaultCurveType = CCurveType.BEZIER;

    public CMutableSequence() {
    }

    public CMutableSequence(ICMvAttr attr, double baseValue) {
        super(attr, baseValue);
    }

    public CBezierPt[] getPoints() {
        return points;
    }

    /**
     * The array is kept as given, not copied, so the caller and this sequence share the same keys.
     */
    public void setPoints(CBezierPt[] points) {
        this.points = points;
        setDirty();
    }

    public CCurveType getDefaultCurveType() {
        return defaultCurveType;
    }

    public void setDefaultCurveType(CCurveType defaultCurveType) {
        this.defaultCurveType = defaultCurveType;
    }

    /** The index of the key at frame {@code pos}, or -1 when there is none. */
    public int getPointIndex(int pos) {
        int lo = 0;
        int hi = points.length - 1;
        while (lo <= hi) {
            // Unsigned shift halves the sum without int overflow.
            int mid = (lo + hi) >>> 1;
            int p = points[mid].getPos();
            if (p < pos) {
                lo = mid + 1;
            } else if (p > pos) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /** The curve type of the segment holding frame {@code pos} (the first key's before the keys). */
    public CCurveType getCurveType(int pos) {
        if (points.length == 0) {
            return defaultCurveType;
        }
        // Before the first key segmentIndex gives -1, so the first key's type is used there.
        return points[Math.max(segmentIndex(pos), 0)].getCurveType();
    }

    @Override
    public void setDoubleValueAuto(int pos, double value) {
        insertKey(pos, value, null);
    }

    @Override
    public void removeDoubleValueAuto(int pos) {
        int index = getPointIndex(pos);
        if (index < 0) {
            return;
        }
        points = removeAt(points, index);
        // The two keys around the removed one now share one segment; their handles are laid out
        // over it.
        if (index > 0 && index < points.length) {
            relayFacingHandles(index - 1);
        }
        setDirty();
    }

    @Override
    public void clear() {
        points = new CBezierPt[0];
        setDirty();
    }

    /** Moves the keys at or after {@code pos} (with their handles) {@code frameCount} frames later. */
    @Override
    public void addFrame(int pos, int frameCount) {
        // first stays points.length when no key moves.
        int first = points.length;
        for (int i = 0; i < points.length; i++) {
            if (points[i].getPos() >= pos) {
                first = Math.min(first, i);
                shiftKey(points[i], frameCount);
            }
        }
        // Only the segment between the last unmoved key and the first moved one changed its span.
        if (first > 0 && first < points.length) {
            relayFacingHandles(first - 1);
        }
        setDirty();
    }

    /**
     * Removes the frames {@code pos} to {@code pos + frameCount - 1}: the keys on them go, later
     * keys move back by {@code frameCount}.
     */
    @Override
    public void removeFrame(int pos, int frameCount) {
        // end is inclusive. For pos 10 and frameCount 3, keys at 10 to 12 go and a key at 15 moves
        // to 12.
        int end = pos + frameCount - 1;
        ArrayList<CBezierPt> kept = new ArrayList<>(points.length);
        int first = -1;
        for (CBezierPt pt : points) {
            if (pt.getPos() >= pos && pt.getPos() <= end) {
                continue;
            }
            if (pt.getPos() > end) {
                if (first < 0) {
                    first = kept.size();
                }
                shiftKey(pt, -frameCount);
            }
            kept.add(pt);
        }
        points = kept.toArray(new CBezierPt[0]);
        // Only when a kept key precedes the first moved key does a segment change its span.
        if (first > 0) {
            relayFacingHandles(first - 1);
        }
        setDirty();
    }

    /**
     * Lines up the two handles of the key at {@code index} on one straight line through the anchor,
     * so the curve runs through the key without a kink. Each handle keeps its frame.
     */
    public void applyContinuousHandle(int index) {
        if (index < 0 || index >= points.length) {
            return;
        }
        CBezierPt pt = points[index];
        CBezierCtrlPt prev = pt.getPrev();
        CBezierCtrlPt next = pt.getNext();
        if (prev == null || next == null) {
            return;
        }
        double dx = next.getPosF() - prev.getPosF();
        // Handles on the same frame give a flat line, which avoids a division by zero.
        double slope = Math.abs(dx) < 1.0E-9 ? 0.0 : (next.getDoubleValue() - prev.getDoubleValue()) / dx;
        // Example: anchor 10 at 2, prev handle 9 at 1, next handle 11 at 5. The slope is 2, so
        // prev becomes 0 and next becomes 4.
        prev.setDoubleValue(pt.getDoubleValue() + slope * (prev.getPosF() - pt.getPos()));
        next.setDoubleValue(pt.getDoubleValue() + slope * (next.getPosF() - pt.getPos()));
        setDirty();
    }

    /**
     * Reverses in time the keys at or after frame {@code pos}: they are mirrored within the span
     * from the first to the last of them, so that part of the animation plays backwards over the
     * same frames. Handles are mirrored with their keys, and the step types swap.
     */
    public void reverseDoubleValue(int pos) {
        int start = 0;
        // start is the first key at or after pos.
        while (start < points.length && points[start].getPos() < pos) {
            start++;
        }
        int count = points.length - start;
        if (count < 2) {
            return;
        }
        int lo = points[start].getPos();
        int hi = points[points.length - 1].getPos();
        CCurveType[] types = new CCurveType[count];
        for (int i = 0; i < count; i++) {
            types[i] = points[start + i].getCurveType();
        }
        CBezierPt[] reversed = new CBezierPt[count];
        for (int i = 0; i < count; i++) {
            CBezierPt pt = points[start + i];
            // Mirroring within the span: with lo 10 and hi 20, a key at 12 goes to 18 and the ends
            // trade places.
            pt.setPos(lo + hi - pt.getPos());
            CBezierCtrlPt prev = pt.getPrev();
            CBezierCtrlPt next = pt.getNext();
            mirror(prev, lo + hi);
            mirror(next, lo + hi);
            // After mirroring the incoming handle lies on the outgoing side, so the two swap
            // roles.
            pt.setPrev(next);
            pt.setNext(prev);
            reversed[count - 1 - i] = pt;
        }
        // The segment from reversed[j] to reversed[j + 1] is the old segment that started at the
        // key now at reversed[j + 1], run backwards.
        for (int j = 0; j < count - 1; j++) {
            // Example with three keys k0, k1, k2: the segment k2 to k1 was k1 to k2, of type
            // types[1].
            reversed[j].setCurveType(types[count - 2 - j].reversed());
        }
        // The last key starts no segment here; it keeps the old last key's type, so the type past
        // the end stays the same.
        reversed[count - 1].setCurveType(types[count - 1]);
        System.arraycopy(reversed, 0, points, start, count);
        // The segment into the reversed part now ends at a different key's handle.
        if (start > 0) {
            relayFacingHandles(start - 1);
        }
        setDirty();
    }

    /**
     * Sets many keys at once, all of curve type {@code curveType}. {@code values} holds
     * (frame, value) pairs. The handles of the set keys follow the curve through their neighbours.
     * With {@code notify} the owner hears of the change when done.
     */
    public void setDoubleValuesMapSameType(List<?> values, CCurveType curveType, boolean notify,
                                           ActionCallback callback) {
        // A sorted set of frames; a frame given twice is handled once, and its last value stays.
        TreeSet<Integer> touched = new TreeSet<>();
        for (Object o : values) {
            // On cancel the keys set so far stay, and their handles are still fixed below.
            if (callback != null && callback.isCancelled()) {
                break;
            }
            // An element that is not a Pair of Numbers throws ClassCastException.
            Pair<?, ?> pair = (Pair<?, ?>) o;
            // A fractional frame is truncated.
            int pos = ((Number) pair.getFirst()).intValue();
            double value = ((Number) pair.getSecond()).doubleValue();
            int index = getPointIndex(pos);
            if (index >= 0) {
                points[index].setDoubleValue(value);
                points[index].setCurveType(curveType);
            } else {
                // Inserting in order keeps the binary search in getPointIndex valid inside this
                // loop.
                points = insertAt(points, insertionIndex(pos), new CBezierPt(pos, value, curveType));
            }
            touched.add(pos);
        }
        for (int pos : touched) {
            int index = getPointIndex(pos);
            // Handles are set after all inserts, so smoothSlope sees the final neighbours.
            setHandlesFromSlope(index, smoothSlope(index));
            // An untouched neighbour only relays the handle facing this key; touched neighbours
            // get their own handles in their turn.
            if (index > 0 && !touched.contains(points[index - 1].getPos())) {
                relayHandle(points[index - 1].getNext(), points[index - 1], pos);
            }
            if (index < points.length - 1 && !touched.contains(points[index + 1].getPos())) {
                relayHandle(points[index + 1].getPrev(), points[index + 1], pos);
            }
        }
        setDirty();
        if (notify) {
            notifyDataChanged(this);
        }
    }

    /**
     * Replaces the keys with Bézier keys that follow {@code samples} within {@code tolerance}.
     * Sample {@code i} is the value at frame {@code i / samplesPerFrame}; keys are put on whole
     * frames, more of them where the samples bend more.
     */
    public void fitSamples(double[] samples, int samplesPerFrame, double tolerance) {
        // With no sample the curve ends up keyless.
        if (samples.length == 0) {
            clear();
            return;
        }
        // samplesPerFrame must be positive. Example: 10 samples at 4 per frame give lastFrame 2,
        // and sample 9 lies beyond it and is not fitted.
        int lastFrame = (samples.length - 1) / samplesPerFrame;
        TreeSet<Integer> keys = new TreeSet<>();
        keys.add(0);
        // With lastFrame 0 both adds give the single key at frame 0.
        keys.add(lastFrame);
        // A stack of [start frame, end frame] spans still to check.
        ArrayDeque<int[]> pending = new ArrayDeque<>();
        if (lastFrame > 0) {
            pending.push(new int[]{0, lastFrame});
        }
        while (!pending.isEmpty()) {
            int[] span = pending.pop();
            // Trial keys only; the final keys are rebuilt after the loop.
            CBezierPt a = sampleKey(samples, samplesPerFrame, span[0]);
            CBezierPt b = sampleKey(samples, samplesPerFrame, span[1]);
            setSpanHandles(a, b, sampleSlope(samples, samplesPerFrame, span[0]), sampleSlope(samples, samplesPerFrame, span[1]));
            double worst = 0.0;
            int worstIndex = -1;
            for (int i = span[0] * samplesPerFrame; i <= span[1] * samplesPerFrame; i++) {
                double x = (double) i / samplesPerFrame;
                double error = Math.abs(evalSegment(a, b, a.getNext(), b.getPrev(), x) - samples[i]);
                if (error > worst) {
                    worst = error;
                    worstIndex = i;
                }
            }
            // A split needs a whole frame strictly inside, so a one-frame span stays even above
            // tolerance.
            if (worst > tolerance && span[1] - span[0] >= 2) {
                // Example: 4 samples per frame and worst sample 13 give 3.25, rounded to frame 3,
                // then clamped inside the span.
                int split = Math.round((float) worstIndex / samplesPerFrame);
                split = Math.max(span[0] + 1, Math.min(span[1] - 1, split));
                keys.add(split);
                pending.push(new int[]{span[0], split});
                pending.push(new int[]{split, span[1]});
            }
        }
        CBezierPt[] fitted = new CBezierPt[keys.size()];
        int n = 0;
        for (int frame : keys) {
            fitted[n++] = sampleKey(samples, samplesPerFrame, frame);
        }
        // Handles come from the sample slopes at each key, as in the trial fit.
        for (int i = 0; i + 1 < fitted.length; i++) {
            setSpanHandles(fitted[i], fitted[i + 1],
                    sampleSlope(samples, samplesPerFrame, fitted[i].getPos()),
                    sampleSlope(samples, samplesPerFrame, fitted[i + 1].getPos()));
        }
        setPoints(fitted);
    }

    @Override
    public double getDoubleValue(double pos) {
        // Refreshing first sorts the keys and completes the handles before valueAt reads them.
        updateIfDirty();
        return valueAt(pos);
    }

    @Override
    protected void update() {
        if (!isSorted()) {
            // Only an out-of-order array is sorted; the sort is stable, so keys on one frame keep
            // their order.
            Arrays.sort(points, (p0, p1) -> Integer.compare(p0.getPos(), p1.getPos()));
        }
        int n = points.length;
        keyPts2 = new int[n];
        for (int i = 0; i < n; i++) {
            keyPts2[i] = points[i].getPos();
        }
        if (n == 0) {
            // Reversed bounds mark an empty key range; the only cached value is the base value.
            keyMin = Integer.MAX_VALUE;
            keyMax = Integer.MIN_VALUE;
            posStart = 0;
            values2 = new double[]{baseValue};
            curMin = baseValue;
            curMax = baseValue;
        } else {
            // Every segment needs both handles, and SMOOTH handles fresh ones, before sampling.
            completeHandles();
            keyMin = keyPts2[0];
            keyMax = keyPts2[n - 1];
            posStart = keyMin;
            // One cached value per frame from the first to the last key. Keys at 5 and 12 give 8
            // values.
            values2 = new double[keyMax - keyMin + 1];
            curMin = Double.POSITIVE_INFINITY;
            curMax = Double.NEGATIVE_INFINITY;
            int segment = 0;
            for (int frame = keyMin; frame <= keyMax; frame++) {
                // segment stays below n - 1 so segment + 1 is valid. At the last key's frame
                // evalSegment returns that key's value.
                while (segment < n - 2 && points[segment + 1].getPos() <= frame) {
                    segment++;
                }
                double v = n == 1 ? points[0].getDoubleValue()
                        : evalSegment(points[segment], points[segment + 1],
                        points[segment].getNext(), points[segment + 1].getPrev(), frame);
                values2[frame - keyMin] = v;
                curMin = Math.min(curMin, v);
                curMax = Math.max(curMax, v);
            }
        }
        setDirty_exe(false);
        notifyUpdated();
    }

    @Override
    public void dump() {
        StringBuilder builder = new StringBuilder();
        for (CBezierPt pt : points) {
            builder.append(String.format("%d:%.3f(%s) ", pt.getPos(), pt.getDoubleValue(), pt.getCurveType()));
        }
        System.out.printf("MutableSequence base=%.3f { %s}\n", baseValue, builder);
    }

    @Override
    public CMutableSequence deepCopy(CopyParam param) {
        CMutableSequence copy = new CMutableSequence();
        copy.reinit(this, param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        // A subclass instance passes this check; its keys and default type are copied into this
        // sequence.
        if (!(source instanceof CMutableSequence)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        CMutableSequence src = (CMutableSequence) source;
        reinitBase(src);
        this.defaultCurveType = src.defaultCurveType;
        this.points = new CBezierPt[src.points.length];
        for (int i = 0; i < src.points.length; i++) {
            // Each key is copied, so the copy's edits never reach the source's keys.
            this.points[i] = src.points[i].deepCopy(param);
        }
    }

    /**
     * Thins the keys of {@code seq} out: a key goes when the curve without it stays within a small
     * part of the value range (of the parameter, for a parameter curve) at every frame. Stops early
     * when the task is cancelled.
     */
    public static void thinOutPoints(CMutableSequence seq, ActionCallback callback) {
        // Refreshing first makes values2 and the value range match the current keys.
        seq.updateIfDirty();
        // With two keys or fewer there is no inner key to drop.
        if (seq.points.length <= 2) {
            return;
        }
        int first = seq.points[0].getPos();
        // Snapshot of the untouched curve, indexed from the first key. Every trial is measured
        // against it, so removals cannot drift step by step beyond the tolerance.
        double[] original = Arrays.copyOf(seq.values2, seq.keyMax - first + 1);
        double tolerance = seq.thinTolerance();
        ArrayList<CBezierPt> kept = new ArrayList<>(Arrays.asList(seq.points));
        int i = 1;
        // After a removal i stays put, so the next key is tested against the same left neighbour.
        while (i < kept.size() - 1) {
            // On cancel the keys removed so far stay removed.
            if (callback != null && callback.isCancelled()) {
                break;
            }
            CBezierPt a = kept.get(i - 1);
            CBezierPt c = kept.get(i + 1);
            // Trial handles are copies, so a rejected removal leaves the keys unchanged.
            CBezierCtrlPt aNext = relayedCopy(a.getNext(), a, c.getPos());
            CBezierCtrlPt cPrev = relayedCopy(c.getPrev(), c, a.getPos());
            boolean removable = true;
            // Only inner frames are checked; the end frames are keys.
            for (int frame = a.getPos() + 1; frame < c.getPos(); frame++) {
                if (Math.abs(evalSegment(a, c, aNext, cPrev, frame) - original[frame - first]) > tolerance) {
                    removable = false;
                    break;
                }
            }
            if (removable) {
                kept.remove(i);
                a.setNext(aNext);
                c.setPrev(cPrev);
            } else {
                i++;
            }
        }
        seq.setPoints(kept.toArray(new CBezierPt[0]));
    }

    /** Turns every segment of {@code seq} into a Bézier whose handles run smoothly through the keys. */
    public static void makeCurve(CMutableSequence seq) {
        for (CBezierPt pt : seq.points) {
            pt.setCurveType(CCurveType.BEZIER);
        }
        // The first and last keys get flat handles.
        for (int i = 0; i < seq.points.length; i++) {
            seq.setHandlesFromSlope(i, seq.smoothSlope(i));
        }
        seq.setDirty();
    }

    /** Turns every segment of {@code seq} into a straight line. */
    public static void makeLinear(CMutableSequence seq) {
        // Handles are left in place; LINEAR segments ignore them.
        for (CBezierPt pt : seq.points) {
            pt.setCurveType(CCurveType.LINEAR);
        }
        seq.setDirty();
    }

    /** Rebuilds {@code seq} now, so its owner hears of the change at once. */
    public static void notifyDataChanged(CMutableSequence seq) {
        seq.setDirty();
        seq.forceUpdate();
    }

    // ----------------------------------------------------------------------------------------

    /**
     * Sets the value at {@code pos}: an existing key keeps its shape (its handles move with it); a
     * new key takes {@code curveType}, or when null the type of the segment it splits (the default
     * type outside the keys), and handles along the curve's slope there.
     */
    protected int insertKey(int pos, double value, CCurveType curveType) {
        int index = getPointIndex(pos);
        // An existing key moves with both handles by the same delta. Example: key 2 set to 5 moves
        // handles at 1 and 4 to 4 and 7.
        if (index >= 0) {
            CBezierPt pt = points[index];
            double delta = value - pt.getDoubleValue();
            pt.setDoubleValue(value);
            if (pt.getPrev() != null) {
                pt.getPrev().setDoubleValue(pt.getPrev().getDoubleValue() + delta);
            }
            if (pt.getNext() != null) {
                pt.getNext().setDoubleValue(pt.getNext().getDoubleValue() + delta);
            }
            setDirty();
            return index;
        }
        // A key at or beyond the outer keys is not inside; it gets flat handles and the default
        // type.
        boolean inside = points.length > 1 && pos > points[0].getPos() && pos < points[points.length - 1].getPos();
        CCurveType type = curveType != null ? curveType : (inside ? getCurveType(pos) : defaultCurveType);
        double slope = 0.0;
        if (inside) {
            updateIfDirty();
            // The slope per frame of the curve before insertion, read half a frame either side.
            slope = valueAt(pos + 0.5) - valueAt(pos - 0.5);
        }
        index = insertionIndex(pos);
        points = insertAt(points, index, new CBezierPt(pos, value, type));
        setHandlesFromSlope(index, slope);
        // The neighbours' facing handles are laid out again, as their segments now end at the new
        // key.
        if (index > 0) {
            relayHandle(points[index - 1].getNext(), points[index - 1], pos);
        }
        if (index < points.length - 1) {
            relayHandle(points[index + 1].getPrev(), points[index + 1], pos);
        }
        setDirty();
        return index;
    }

    /** The value at {@code pos} from the keys as they are (the caches are not consulted). */
    private double valueAt(double pos) {
        int n = points.length;
        if (n == 0) {
            return baseValue;
        }
        // Outside the keys the curve holds the nearest end key's value.
        if (pos <= points[0].getPos()) {
            return points[0].getDoubleValue();
        }
        if (pos >= points[n - 1].getPos()) {
            return points[n - 1].getDoubleValue();
        }
        int i = segmentIndex(pos);
        return evalSegment(points[i], points[i + 1], points[i].getNext(), points[i + 1].getPrev(), pos);
    }

    /** The value at {@code x} of the segment from {@code p0} to {@code p1} with handles {@code c0}, {@code c1}. */
    static double evalSegment(CBezierPt p0, CBezierPt p1, CBezierCtrlPt c0, CBezierCtrlPt c1, double x) {
        double x0 = p0.getPos();
        double x1 = p1.getPos();
        double v0 = p0.getDoubleValue();
        double v1 = p1.getDoubleValue();
        if (x <= x0) {
            return v0;
        }
        if (x >= x1) {
            return v1;
        }
        // The starting key's type rules the segment. STEP holds v0 and INVERSE_STEP holds v1 up to
        // the next key.
        switch (p0.getCurveType()) {
            case STEP:
                return v0;
            case INVERSE_STEP:
                return v1;
            case LINEAR:
                return v0 + (v1 - v0) * (x - x0) / (x1 - x0);
            default:
                double span = x1 - x0;
                // Handles outside the segment are pulled onto its ends, which keeps the curve a
                // function of time.
                double cx0 = c0 == null ? x0 + span / 3 : Math.max(x0, Math.min(x1, c0.getPosF()));
                // A missing handle sits a third of the way along at its key's value, which gives a
                // flat tangent.
                double cy0 = c0 == null ? v0 : c0.getDoubleValue();
                double cx1 = c1 == null ? x1 - span / 3 : Math.max(x0, Math.min(x1, c1.getPosF()));
                double cy1 = c1 == null ? v1 : c1.getDoubleValue();
                // Finds the curve parameter whose time equals x; then the value is read at it.
                double t = BezierSolver.INSTANCE.solveBezierParameter(x, x0, cx0, cx1, x1, baseEpsilon() / 8);
                return BezierSolver.INSTANCE.evaluateBezier(v0, cy0, cy1, v1, t);
        }
    }

    /** The index of the last key at or before {@code pos}, or -1 before the first key. */
    private int segmentIndex(double pos) {
        // Gives -1 before the first key, and the last index at or after the last key.
        int lo = 0;
        int hi = points.length - 1;
        int result = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (points[mid].getPos() <= pos) {
                result = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return result;
    }

    /** The index a new key at {@code pos} goes to: that of the first key after it. */
    private int insertionIndex(int pos) {
        int index = 0;
        // Gives points.length when pos lies after every key.
        while (index < points.length && points[index].getPos() < pos) {
            index++;
        }
        return index;
    }

    private boolean isSorted() {
        for (int i = 1; i < points.length; i++) {
            // Equal frames count as sorted.
            if (points[i - 1].getPos() > points[i].getPos()) {
                return false;
            }
        }
        return true;
    }

    /** Gives every segment both handles, and SMOOTH segments the handles their neighbours call for. */
    private void completeHandles() {
        for (int i = 0; i + 1 < points.length; i++) {
            CBezierPt p0 = points[i];
            CBezierPt p1 = points[i + 1];
            double span = p1.getPos() - p0.getPos();
            if (p0.getNext() == null) {
                p0.setNext(new CBezierCtrlPt((float) (p0.getPos() + span / 3), p0.getDoubleValue()));
            }
            if (p1.getPrev() == null) {
                p1.setPrev(new CBezierCtrlPt((float) (p1.getPos() - span / 3), p1.getDoubleValue()));
            }
            // SMOOTH handles are recomputed on every update, so edits to them do not last.
            if (p0.getCurveType() == CCurveType.SMOOTH) {
                double s0 = smoothSlope(i);
                double s1 = smoothSlope(i + 1);
                p0.getNext().set((float) (p0.getPos() + span / 3), p0.getDoubleValue() + s0 * span / 3);
                p1.getPrev().set((float) (p1.getPos() - span / 3), p1.getDoubleValue() - s1 * span / 3);
            }
        }
    }

    /** The slope through key {@code i} from its two neighbours; flat at the first and last key. */
    private double smoothSlope(int i) {
        // Example: neighbours at frame 0 value 0 and frame 10 value 5 give slope 0.5.
        if (i <= 0 || i >= points.length - 1) {
            return 0.0;
        }
        double dx = points[i + 1].getPos() - points[i - 1].getPos();
        // Neighbours on the same frame give a flat slope instead of dividing by zero.
        return dx <= 0 ? 0.0 : (points[i + 1].getDoubleValue() - points[i - 1].getDoubleValue()) / dx;
    }

    /** Puts the handles of key {@code i} a third of the way to each neighbour, along {@code slope}. */
    private void setHandlesFromSlope(int i, double slope) {
        CBezierPt pt = points[i];
        if (i > 0) {
            double span = pt.getPos() - points[i - 1].getPos();
            if (pt.getPrev() == null) {
                pt.setPrev(new CBezierCtrlPt());
            }
            // Example: key at 10 value 2, previous key at 4, slope 0.5. The span is 6, so this
            // handle goes to 8 at value 1.
            pt.getPrev().set((float) (pt.getPos() - span / 3), pt.getDoubleValue() - slope * span / 3);
        }
        if (i < points.length - 1) {
            double span = points[i + 1].getPos() - pt.getPos();
            if (pt.getNext() == null) {
                pt.setNext(new CBezierCtrlPt());
            }
            pt.getNext().set((float) (pt.getPos() + span / 3), pt.getDoubleValue() + slope * span / 3);
        }
    }

    /** Lays the two handles of the segment starting at key {@code i} out over its current span. */
    private void relayFacingHandles(int i) {
        if (i < 0 || i + 1 >= points.length) {
            return;
        }
        relayHandle(points[i].getNext(), points[i], points[i + 1].getPos());
        relayHandle(points[i + 1].getPrev(), points[i + 1], points[i].getPos());
    }

    /**
     * Moves {@code handle} of {@code anchor} to a third of the way towards the key at
     * {@code otherPos}, keeping its slope from the anchor.
     */
    private static void relayHandle(CBezierCtrlPt handle, CBezierPt anchor, int otherPos) {
        if (handle == null) {
            return;
        }
        double dx = handle.getPosF() - anchor.getPos();
        // A handle on the anchor's own frame counts as flat.
        double slope = Math.abs(dx) < 1.0E-9 ? 0.0 : (handle.getDoubleValue() - anchor.getDoubleValue()) / dx;
        double x = anchor.getPos() + (otherPos - anchor.getPos()) / 3.0;
        // Example: anchor 10 at 2, handle 12 at 3, other key at 19. The handle moves to 13 at 3.5.
        handle.set((float) x, anchor.getDoubleValue() + slope * (x - anchor.getPos()));
    }

    private static CBezierCtrlPt relayedCopy(CBezierCtrlPt handle, CBezierPt anchor, int otherPos) {
        // A missing handle starts on the anchor and so comes out flat.
        CBezierCtrlPt copy = handle == null
                ? new CBezierCtrlPt((float) anchor.getPos(), anchor.getDoubleValue()) : handle.deepCopy(CopyParam.Companion.getBackupParam());
        relayHandle(copy, anchor, otherPos);
        return copy;
    }

    private static void shiftKey(CBezierPt pt, int frames) {
        pt.setPos(pt.getPos() + frames);
        for (CBezierCtrlPt handle : new CBezierCtrlPt[]{pt.getPrev(), pt.getNext()}) {
            if (handle != null) {
                // Both frame fields of each handle move with the key.
                handle.setPosF(handle.getPosF() + frames);
                handle.setPos(handle.getPos() + frames);
            }
        }
    }

    private static void mirror(CBezierCtrlPt handle, int sum) {
        if (handle != null) {
            // Only the frame mirrors; the handle's value stays.
            handle.set(sum - handle.getPosF(), handle.getDoubleValue());
        }
    }

    private double thinTolerance() {
        double range = curMax - curMin;
        if (attr instanceof CMvAttrF) {
            // A parameter curve uses the parameter's range instead of the curve's own range.
            range = ((CMvAttrF) attr).getParamRangeMax() - ((CMvAttrF) attr).getParamRangeMin();
        }
        // Example: a range from 0 to 10 gives 0.01. The floor keeps a flat curve's tolerance above
        // zero.
        return Math.max(range, 1.0E-9) * THIN_TOLERANCE;
    }

    private static CBezierPt sampleKey(double[] samples, int samplesPerFrame, int frame) {
        return new CBezierPt(frame, samples[frame * samplesPerFrame], CCurveType.BEZIER);
    }

    /** The slope of the samples at {@code frame}, per frame. */
    private static double sampleSlope(double[] samples, int samplesPerFrame, int frame) {
        int i = frame * samplesPerFrame;
        int lo = Math.max(0, i - 1);
        int hi = Math.min(samples.length - 1, i + 1);
        // The difference across neighbouring samples, scaled to per frame. With 4 samples per
        // frame and a rise of 0.5 over two samples, it gives 1.0.
        return hi == lo ? 0.0 : (samples[hi] - samples[lo]) * samplesPerFrame / (hi - lo);
    }

    private static void setSpanHandles(CBezierPt a, CBezierPt b, double slopeA, double slopeB) {
        double third = (b.getPos() - a.getPos()) / 3.0;
        // Both handles are replaced with new objects a third of the span inward.
        a.setNext(new CBezierCtrlPt((float) (a.getPos() + third), a.getDoubleValue() + slopeA * third));
        b.setPrev(new CBezierCtrlPt((float) (b.getPos() - third), b.getDoubleValue() - slopeB * third));
    }

    private static CBezierPt[] insertAt(CBezierPt[] array, int index, CBezierPt pt) {
        CBezierPt[] result = new CBezierPt[array.length + 1];
        System.arraycopy(array, 0, result, 0, index);
        result[index] = pt;
        System.arraycopy(array, index, result, index + 1, array.length - index);
        return result;
    }

    private static CBezierPt[] removeAt(CBezierPt[] array, int index) {
        // index must be a valid key index; an empty array throws.
        CBezierPt[] result = new CBezierPt[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }
}
