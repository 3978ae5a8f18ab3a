package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.action.DataField;
import com.cyvevex.dp4mobile.common.models.config.server.ServerResponse;
import app.sdk.result.ServiceResult;

/**
 * Works out input length bounds for a data field from the FAD record, or from the server slots
 * when the format is short.
 */
public class PinPolicy
{
	/**
	 * findRecord may return null when the reference has no match, which would throw here.
	 */
	private static Bounds resolveBounds(FadParser fad, int reference, int index)
	{
		ServiceResult.DataFieldSpec spec = fad.findRecord(reference);
		Bounds bounds = new Bounds();

		if (!fad.isShort())
		{
			bounds.min = spec.getMinLengths()[index];
			bounds.max = spec.getMaxLengths()[index];
		}
		else
		{
			ServerResponse response = AppContext.getInstance().getServerResponse();
			int min = response.getSlot().getMin();
			int max = response.getSlot().getMax();
			// One shared slot is used only for a single field with a fixed length; otherwise the
			// per-index slot applies.
			if (spec.getFieldCount() != 1 || min != max)
			{
				bounds.min = response.getSlots().get(index).getMin();
				bounds.max = response.getSlots().get(index).getMax();
			}
			else
			{
				bounds.min = min;
				bounds.max = max;
			}
		}
		return bounds;
	}

	/**
	 * Field start and end indexes narrow the bounds when they are non-negative. If either goes
	 * beyond the original bounds, both bounds are restored. Example: bounds 4..8 with start 5
	 * gives 5..8, but start 2 gives 4..8.
	 */
	private static Bounds applyOverride(Bounds bounds, DataField field)
	{
		Bounds result = new Bounds();

		result.min = (field.getStartIndex() > -1) ? field.getStartIndex() : bounds.min;
		result.max = (field.getEndIndex() > -1) ? field.getEndIndex() : bounds.max;

		if (result.min < bounds.min || result.max > bounds.max)
		{
			result.min = bounds.min;
			result.max = bounds.max;
		}
		return result;
	}

	public static int getMaxLength(ActionModel model, FadParser fad, int index)
	{
		int reference = model.getDataFieldCount();
		DataField field = model.getDataFields()[index];
		Bounds bounds = resolveBounds(fad, reference, index);

		Bounds overriden = applyOverride(bounds, field);
		return overriden.max;
	}

	public static int getMaxValue(int reference, FadParser fad, int index)
	{
		return resolveBounds(fad, reference, index).max;
	}

	public static int getMinLength(ActionModel model, FadParser fad, int index)
	{
		int reference = model.getDataFieldCount();
		DataField field = model.getDataFields()[index];
		Bounds bounds = resolveBounds(fad, reference, index);

		Bounds overriden = applyOverride(bounds, field);
		return overriden.min;
	}

	public static int getMinValue(int reference, FadParser fad, int index)
	{
		return resolveBounds(fad, reference, index).min;
	}

	public static boolean isLengthOutOfRange(ActionModel model, FadParser fad, int index, String input)
	{
		int min = getMinLength(model, fad, index);
		int max = getMaxLength(model, fad, index);

		// A null input counts as length 0.
		int type = (input == null) ? 0 : input.length();

		if (type < min || type > max)
		{
			return true;
		}
		return false;
	}
}
