/*
 * Maps a parameter value onto interpolated data: bounds holds breakpoints on the target
 * parameter's axis, which the lookups treat as ascending, and pivots holds the data at each
 * breakpoint, index for index. A pivot may itself be a Range on another parameter, so ranges nest
 * into a tree. getInterpolated walks that tree recursively, looks up each target parameter in a
 * ParamLookup, picks the segment around its value, resolves nested pivots and blends the two ends.
 * getAt instead returns the pivot lying exactly on a breakpoint. The constructors, setAllPivots,
 * init, deepClone and read call verify when StrictMode is enabled.
 */
package jp.lanlanex.framework.range;

import java.io.IOException;
import java.util.ArrayList;

import jp.lanlanex.design.framework.update.UpdateManaged;
import jp.lanlanex.design.framework.update.UpdateManager;
import jp.lanlanex.framework.ID;
import jp.lanlanex.framework.ID.Param;
import jp.lanlanex.framework.IDoubleParam;
import jp.lanlanex.graphics.interpolate.IInterpolatable;
import jp.lanlanex.graphics.interpolate.InterpolateException;
import jp.lanlanex.graphics.interpolate.InterpolateUtil;
import jp.lanlanex.stream.binary.BinaryReader;
import jp.lanlanex.stream.binary.BinarySerializable;
import jp.lanlanex.stream.binary.BinaryWriter;
import jp.lanlanex.ui.clone.CloneException;
import jp.lanlanex.util.DebugFlags;
import jp.lanlanex.util.ArrayUtil;
import jp.lanlanex.util.StrictMode;
import jp.lanlanex.util.MathUtil;
import jp.lanlanex.util.ColorText;
import jp.lanlanex.xml.serialize.SerializeException;
import jp.lanlanex.xml.serialize.SerializeReader;
import jp.lanlanex.xml.serialize.XmlSerializable;
import jp.lanlanex.xml.serialize.SerializeWriter;
import i18n.Messages;

import org.jdom.Element;

/**
 * 複数の{@link IInterpolatable}から、パラメータの値に応じてある値を{@link #getInterpolated(ParamLookup, boolean) 補間}する。
 */
public class Range
implements
		UpdateManaged,
		BinarySerializable,
		IInterpolatable,
		XmlSerializable {

	/**
	 * 値比較用
	 */
	protected static final double	GOSA	= MathUtil.EPSILON;

	/**
	 * デバッグ用。読み込まれたboundsの総数
	 */
	public static int	boundsCount	= 0;

	/**
	 * 制御対象のパラメータのID
	 */
	ID.Param			targetParamID;

	/**
	 * レンジの始端を含む場合はtrue
	 */
	boolean				includeStart	= true;

	/**
	 * レンジの終端を含む場合はtrue
	 */
	boolean				includeEnd		= true;

	/**
	 * 目標パラメータの変化区切りポイント
	 *
	 * pivotsと要素数は等しい
	 */
	double[]				bounds			= new double[0];

	/**
	 * boundsが示す部分の補間データ
	 *
	 * boundsと要素数は等しい
	 */
	IInterpolatable[] 				pivots			= new IInterpolatable[0];

	/**
	 * 変更を通知する先
	 */
	UpdateManager	updateManager;

	public Range() {
	}

	/**
	 * 変化のポイントをひとつも持たないレンジ
	 */
	public Range(Param target) {
		this.targetParamID = target;
	}

	/**
	 * 変化のポイントをふたつもつレンジを作成する。
	 */
	public Range(Param target, double sVal, double eVal,
			IInterpolatable sPivot, IInterpolatable ePivot) {
		// Delegates with hasEnd false, so a value exactly at eVal is outside this range while sVal
		// is inside.
		this(target, sVal, eVal, sPivot, ePivot, false);

		if (StrictMode.enabled) {
			verify();
		}
	}

	public Range(Param target, double sVal, double eVal,
			IInterpolatable sPivot, IInterpolatable ePivot, boolean hasEnd) {
		this.targetParamID = target;
		this.bounds = new double[] { sVal, eVal };
		this.pivots = new IInterpolatable[] { sPivot, ePivot };
		this.includeEnd = hasEnd;

		if (StrictMode.enabled) {
			verify();
		}
	}

	/**
	 * 両端に同じピボットをもつ定数レンジを作成する。
	 */
	public Range(Param target, double sVal, double eVal,
			IInterpolatable pivot) {
		this.targetParamID = target;
		this.bounds = new double[] { sVal, eVal };
		// Both slots refer to the one pivot object, so any change to it shows at both ends.
		this.pivots = new IInterpolatable[] { pivot, pivot };

		if (StrictMode.enabled) {
			verify();
		}
	}

	/**
	 * bounds.size() == pivots.sizeのレンジを作成する。
	 */
	public Range(Param target, double[] bounds,
			IInterpolatable[] pivots) {
		this.targetParamID = target;
		// The arrays are stored as given and not copied, so later edits by the caller change this
		// range.
		this.bounds = bounds;
		this.pivots = pivots;

		if (StrictMode.enabled) {
			verify();
		}
	}

	/**
	 * このレンジと先頭ピボットの階層が持つパラメータIDをparamsに追加する。
	 */
	public void checkParam(ArrayList<Param> params) {
		int i = 0;
		Range current = this;

		// Walks down the chain of first pivots only, adding each level's target ID. A first pivot
		// that is not a Range ends the walk, after it is handed params if it implements
		// ParamChecker.
		for (; i <= 10000; i++) {
			params.add(current.targetParamID);

			if (current.pivots.length <= 0) {
				break;
			}

			IInterpolatable pv = current.pivots[0];
			if (pv instanceof Range) {
				current = (Range) current.pivots[0];
				// The nested ID is added here and once more when the next pass starts with current
				// set to it.
				params.add(current.targetParamID);

			} else {
				if (pv instanceof ParamChecker) {
					((ParamChecker) pv).checkParam(params);
				}
				break;
			}
		}

		// A walk that reaches the 10000-step cap ends in an Error rather than a result.
		if (i >= 10000) {
			throw new Error();
		}
	}

	/**
	 * The manager is kept for this range and also passed down to the pivots.
	 */
	public void setUpdateManager(UpdateManager man) {
		this.updateManager = man;
		// Nested Range pivots repeat this in turn, so one call reaches the whole tree.
		for (int i = 0; i < pivots.length; i++) {
			if ( pivots[i] instanceof UpdateManaged ) {
				((UpdateManaged)pivots[i]).setUpdateManager(man);
			}
		}
	}

	public void fireUpdated() {
		// Without a manager the change is dropped, except in debug mode, where it throws.
		if (this.updateManager != null) {
			this.updateManager.setModified();
		} else {
			if (DebugFlags.isDebug()) {
				throw new RuntimeException("Illegal State : ");
			}
		}
	}

	/**
	 * このレンジまたは先頭ピボットの階層が指定されたパラメータを対象とする場合はtrueを返す。
	 */
	public boolean isParameterized(Param id) {
		// Like checkParam, this follows only first pivots, but it stops at any pivot that is not a
		// Range and does not ask ParamChecker pivots. id must not be null.
		if (id.equals(this.targetParamID)) return true;

		if (this.pivots == null || this.pivots.length == 0) return false;

		IInterpolatable item = this.pivots[0];

		if (item instanceof Range) {
			return ((Range) item).isParameterized(id);
		} else {
			return false;
		}
	}

	/**
	 * boundsとpivotsの要素数は等しくなければならない
	 */
	public void verify() {
		// Only null arrays and unequal lengths are checked; the order of bounds and null pivots
		// are not.
		if (bounds == null || pivots == null) {
			throw new RuntimeException("Illegal State");
		}
		if (bounds.length != pivots.length) throw new RuntimeException(
				"Illegal State");

	}

	public void dump() {
		for (int i = 0; i < bounds.length; i++) {
			System.out.println("bounds[" + i + "] : " + bounds[i]);
		}

		for (int i = 0; i < pivots.length; i++) {
			System.out.println("pivots[" + i + "] : " + pivots[i]);
		}
	}

	public double getStart() {
		// Throws ArrayIndexOutOfBoundsException when bounds is empty, which is how the no-argument
		// and single-ID constructors leave it.
		return bounds[0];
	}

	public double getEnd() {
		return bounds[bounds.length - 1];
	}

	public boolean isIncludeEnd() {
		return includeEnd;
	}

	public void setIncludeEnd(boolean includeEnd) {
		this.includeEnd = includeEnd;
	}

	public boolean isIncludeStart() {
		return includeStart;
	}

	public void setIncludeStart(boolean includeStart) {
		this.includeStart = includeStart;
	}

	/**
	 * @return 始端と終端、その途中の変化ポイントを含むBound配列
	 */
	public Bound[] getAllBound() {
		int size = bounds.length;

		// An empty bounds array is rejected, and a single bound yields a one-element array.
		if (size < 1) throw new RuntimeException(Messages.get("CORE-0123"));

		if (size == 1) {
			return new Bound[] { new Bound(bounds[0]) };
		}

		// New Bound objects are built on each call, so changing them does not touch this range.
		Bound[] ret = new Bound[size];
		ret[0] = new Bound(getStart());
		for (int i = 1; i < size - 1; i++) {
			ret[i] = new Bound(bounds[i]);
		}
		ret[size - 1] = new Bound(getEnd());
		return ret;
	}

	/**
	 * @return 始端と終端、その途中の変化ポイントを含むdouble配列
	 */
	public double[] getAllBoundValue() {
		return ArrayUtil.copy(bounds);
	}

	/**
	 * すべての値を設定する。
	 */
	public void setAllPivots(double[] others, IInterpolatable[] pivots2) {

		// The new pivots are not given this range's update manager here.
		this.bounds = others;
		this.pivots = pivots2;
		if (StrictMode.enabled) {
			verify();
		}
	}

	/**
	 * 指定された値を含む区間の先頭インデックスを返す。
	 */
	private int getContainingPos(double v) {
		// Returns the first segment whose ends, widened by EPSILON, enclose v. With bounds {0, 10,
		// 20}, v = 10 gives 0 because the first segment matches first, and v = 15 gives 1.
		// getInterpolated calls it only after contains(v) is true.
		int pos = 0;
		for (; pos < bounds.length - 1; pos++) {
			double start = bounds[pos];
			double end = bounds[pos + 1];
			if ( (start - MathUtil.EPSILON < v) && (v < end + MathUtil.EPSILON) ) {
				break;
			}
		}
		return pos;
	}

	public IInterpolatable interpolate(IInterpolatable other,
			double t) {
		// A Range does not blend with another value; getInterpolated must first resolve it to a
		// non-Range result.
		throw new RuntimeException(Messages.get("CORE-0124"));
	}

	public Object deepClone() {
		// getTargetParamID throws when the ID is null, so only ranges that have a target can be
		// cloned.
		Range r = new Range(getTargetParamID());
		r.bounds = ArrayUtil.copy(this.bounds);
		r.pivots = InterpolateUtil.deepCopy(this.pivots);
		r.includeStart = this.includeStart;
		r.includeEnd = this.includeEnd;
		r.targetParamID = this.targetParamID;

		if (StrictMode.enabled) {
			r.verify();
		}

		return r;
	}

	/**
	 * Replaces every field from src except updateManager, which keeps its current value.
	 */
	public void init(Object s) {
		Range src = (Range) s;
		this.targetParamID = src.targetParamID;
		this.bounds = ArrayUtil.copy(src.bounds);
		this.pivots = InterpolateUtil.deepCopy(src.pivots);
		this.includeStart = src.includeStart;
		this.includeEnd = src.includeEnd;

		if (StrictMode.enabled) {
			this.verify();
		}
	}

	public IInterpolatable getInterpolated(ParamLookup lst)
	throws InterpolateException {
		// Uses strict mode, where values outside the range give null.
		return getInterpolated(lst, true);
	}

	/**
	 * @param strict
	 *            falseの場合は、補間できない値の場合に端っこの値を返す。
	 */
	public IInterpolatable getInterpolated(ParamLookup lst,
			boolean strict)
	throws InterpolateException {

		Param targetID = this.getTargetParamID();
		if (targetID == null) {
			String msg = Messages.get("CORE-0125");
			throw new InterpolateException(msg);
		}

		// The looked-up parameter is cast to IDoubleParam, so a parameter of another type fails
		// with ClassCastException.
		IDoubleParam target = (IDoubleParam) lst.getParam(targetID);
		if (target == null) {
			// When the parameter is absent, strict mode gives null, or throws under StrictMode.
			// Non-strict mode falls back to the first pivot.
			if (strict) {
				// この条件では計算できない
				if (StrictMode.enabled) {
					String msg = Messages.get("CORE-0126")
							+ targetID
							+ Messages.get("CORE-0127") ;
					throw new InterpolateException(msg);
				} else {
					return null;
				}
			} else {
				return createSinglePivot(lst, strict, pivots[0]);
			}
		}

		// Only component 0 of the parameter's value is used.
		double value = target.getDoubleValue(0);

		/**
		 * treat as single
		 */
		if (bounds.length == 1 && contains(value)) {
			// With one bound, start equals end, so contains is true only within GOSA of that
			// bound. The pivot is returned through deepClone, and a Range copy is resolved
			// further.
			try {
				IInterpolatable dc = (IInterpolatable) pivots[0].deepClone();
				if (dc instanceof Range)
					return ((Range) dc).getInterpolated(lst, strict);
				else
					return (IInterpolatable) pivots[0].deepClone();
			} catch (CloneException e) {
				e.printStackTrace();
				return null;
			}
		}

		if (contains(value)) {
			// With bounds {0, 10} and value 2.5, low is 0 and t = (2.5 - 0) / (10 - 0) = 0.25,
			// which is passed to pivots[0].interpolate(pivots[1], t).
			int low = getContainingPos(value);
			double s2 = bounds[low];
			double e2 = bounds[low + 1];
			double t = (value - s2) / (e2 - s2);

			IInterpolatable ip1 = pivots[low];
			IInterpolatable ip2 = pivots[low + 1];

			// Nested ranges are resolved with the same lookup and strictness before blending, so
			// each level of the tree uses one parameter.
			if (ip1 instanceof Range) {
				ip1 = ((Range) ip1).getInterpolated(lst, strict);
				if (ip1 == null) return null;
			}
			if (ip2 instanceof Range) {
				ip2 = ((Range) ip2).getInterpolated(lst, strict);
				if (ip2 == null) return null;
			}
			// ip2 is checked for null the same way as ip1, so a nested range that cannot resolve
			// gives null.
			return ip1.interpolate(ip2, t);
		} else if (strict) {
			// Outside the range, strict mode gives null. Otherwise the end pivot on the value's
			// side is used, which clamps the result.
			return null;
		} else if (value < getStart()) {
			return createSinglePivot(lst, strict, pivots[0]);
		} else {
			return createSinglePivot(lst, strict,
					pivots[pivots.length - 1]);
		}
	}

	/**
	 * パラメータの値がいずれかの境界点上にある場合、そのピボットを返す。<br>
	 * ピボットがRangeの場合は、その中を再帰的に探す。境界点上にない場合やパラメータが存在しない場合はnull。
	 */
	public IInterpolatable getAt(ParamLookup lst)
	throws InterpolateException {
		// Unlike getInterpolated, a missing parameter always gives null here and never an
		// exception.
		Param targetID = this.getTargetParamID();
		if (targetID == null) {
			String msg = Messages.get("CORE-0125");
			throw new InterpolateException(msg);
		}

		IDoubleParam target = (IDoubleParam) lst.getParam(targetID);
		if (target == null) {
			return null;
		}

		double value = target.getDoubleValue(0);

		// A match needs the value within EPSILON of a bound, so any value between bounds gives -1
		// and then null.
		int pos = getPos(value);
		if (pos < 0) return null;

		if (pivots[pos] instanceof Range) {
			return ((Range) pivots[pos]).getAt(lst);
		} else {
			return pivots[pos];
		}
	}

	/**
	 * 指定された値と等しいbounds[i]のインデックスiを返す。なければ-1を返す。
	 */
	private int getPos(double value) {
		// The first bound within EPSILON wins: with bounds 1.0 and 1.0 + EPSILON/2, a value of 1.0
		// returns 0.
		for (int pos = 0; pos < bounds.length; pos++) {
			if ( bounds[pos] - MathUtil.EPSILON < value
					&& value < bounds[pos] + MathUtil.EPSILON ) {
				return pos;
			}
		}
		return -1;
	}

	private IInterpolatable createSinglePivot(ParamLookup lst,
			boolean strict, IInterpolatable pivot)
	throws InterpolateException {
		try {
			// Range pivots are resolved against lst, and other pivots are returned through
			// deepClone. A CloneException is rethrown as InterpolateException.
			if (pivot instanceof Range) {
				return ((Range) pivot).getInterpolated(lst, strict);
			} else {
				return (IInterpolatable) pivot.deepClone();
			}
		} catch (CloneException e) {
			throw new InterpolateException(e);
		}
	}

	public boolean contains(double target) {
		// Each end counts as open unless its include flag is set, and then it is widened by GOSA.
		// With start 0, end 10 and includeEnd false, 10 fails because 10 < 10 is false, while
		// 9.999 passes. With includeEnd true, 10 passes since 10 < 10 + GOSA. Likewise 0 fails
		// when includeStart is false.
		double s = getStart();
		double e = getEnd();

		boolean waribiki = false;
		waribiki = (s < target) || (includeStart && (s - GOSA < target));
		waribiki = waribiki
				&& ((target < e) || (includeEnd && (target < e + GOSA)));

		if (waribiki) return true;
		else return false;
	}

	public IInterpolatable[] getAllPivots() {
		// Returns the live array, so edits through it change this range directly.
		return pivots;
	}

	public void setPivotAt(int i, IInterpolatable p) {
		// Only the array's own index check applies; there is no verify and no update notification.
		pivots[i] = p;
	}

	public void readV1(BinaryReader ar) throws IOException,
	IllegalAccessException, InstantiationException {
		// Fields are read in the exact order writeV1 writes them: two flags, then pivots, bounds
		// and target ID. Changing either order breaks stored data.
		this.includeStart = ar.readBoolean();
		this.includeEnd = ar.readBoolean();
		this.pivots = (IInterpolatable[]) ar.readObject();
		this.bounds = (double[]) ar.readObject();
		this.targetParamID = (Param) ar.readObject();
	}

	public void writeV1(BinaryWriter out) throws Exception {
		out.writeBoolean(this.includeStart);
		out.writeBoolean(this.includeEnd);
		out.writeObject(this.pivots);
		out.writeObject(this.bounds);
		out.writeObject(this.targetParamID);
	}

	// ==========================================================================
	// XmlSerializable
	// ==========================================================================

	public void read(SerializeReader r, Element e)
	throws SerializeException {
		// Version 1001 and later keeps everything in this element. Version 1000 keeps bounds and
		// pivots here but the target ID on the parent element. Older data holds only start, end
		// and their two pivots, again with the ID on the parent.
		int version = r.readVersion(e);
		this.includeStart = r.readBoolean(e, "includeStart");
		this.includeEnd = r.readBoolean(e, "includeEnd");
		if (version >= 1001) {
			this.pivots = (IInterpolatable[]) r.readObject(e, "pivots");
			this.bounds = (double[]) r.readObject(e, "bounds");
			this.targetParamID = (Param) r.readObject(e, "targetParamID");

		} else if (version >= 1000) {
			this.bounds = (double[]) r.readObject(e, "bounds");
			this.pivots = (IInterpolatable[]) r.readObject(e, "pivots");
			Object param = r.readObject(r.getParent(e), "targetParamID");
			this.targetParamID = (Param) param;

		} else {
			double start = r.readDouble(e, "start");
			double end = r.readDouble(e, "end");
			IInterpolatable sPv = (IInterpolatable) r.readObject(e, "pivotStart");
			IInterpolatable ePv = (IInterpolatable) r.readObject(e, "pivotEnd");
			this.bounds = new double[] { start, end };
			this.pivots = new IInterpolatable[] { sPv, ePv };
			Object param = r.readObject(r.getParent(e), "targetParamID");
			this.targetParamID = (Param) param;
		}

		/**
		 * 旧形式の角度パラメータの場合は、値を変換して新しいIDに置き換える。
		 */
		if (ID.isOldType_tmpMethod(this.targetParamID)) {
			// This runs after every version branch, so data written at 1001 is converted too.
			for (int i = 0; i < bounds.length; i++) {
				bounds[i] = MathUtil.convertAngle(bounds[i]);
			}

			this.targetParamID = ID.getNewTypeID_tmpMethod(this.targetParamID);

			DebugFlags.log("Convert angle value @Range");
		}

		if (StrictMode.enabled) {
			verify();
			// boundsCount is tallied only in strict mode.
			if (bounds != null) boundsCount += bounds.length;
		}
	}

	public void write(SerializeWriter w, Element e) {
		// Always written as version 1001, the layout the first read branch expects, with the
		// target ID on this element.
		w.writeVersion(e, 1001);
		w.writeBoolean(e, "includeStart", this.includeStart);
		w.writeBoolean(e, "includeEnd", this.includeEnd);
		w.writeObject(e, "pivots", this.pivots);
		w.writeObject(e, "bounds", this.bounds);
		w.writeObject(e, "targetParamID", this.targetParamID);
	}

	// ==========================================================================
	// Object
	// ==========================================================================
	public String toString() {
		// Only the first two bounds are shown even when more exist, and getTargetParamID throws if
		// no target is set.
		if (this.bounds.length < 2) {
			return getTargetParamID().toString() + " : "
					+ ColorText.formatShort(this.bounds[0], 4);
		} else {
			return getTargetParamID().toString()
					+ " : "
					+ ColorText.formatShort(this.bounds[0], 4)
					+ Messages.get("CORE-0128")
					+ ColorText.formatShort(this.bounds[1], 4);
		}
	}

	public Param getTargetParamID() {
		if (targetParamID == null) { throw new RuntimeException(Messages
				.get("CORE-0129")); }
		return targetParamID;
	}

	public void setTargetParamID(Param targetParamID) {
		this.targetParamID = targetParamID;
	}
}
