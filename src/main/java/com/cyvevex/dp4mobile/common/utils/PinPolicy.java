/*
 * Works out the allowed minimum and maximum length of an input field from a record's field spec or
 * from the server response, and can narrow that range with the action model's own field limits.
 * resolveBounds picks the source: long-format records use the spec's per-index lengths, and short
 * ones use the server response. applyOverride keeps the model's values only when they stay within
 * those bounds. isLengthOutOfRange resolves the bounds twice, once for the minimum and once for
 * the maximum.
 */
package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.action.DataField;
import com.cyvevex.dp4mobile.common.models.config.server.ServerResponse;
import app.sdk.result.ServiceResult;

public class PinPolicy
{
	private static Bounds resolveBounds(FadParser fad, int cryptoAppIndex, int index)
	{
		ServiceResult.DataFieldSpec spec = fad.findRecord(cryptoAppIndex);
		Bounds bounds = new Bounds();

		if (!fad.isShort())
		{
			bounds.min = spec.getMinLengths()[index];
			bounds.max = spec.getMaxLengths()[index];
		}
		else
		{
			ServerResponse response = AppContext.getInstance().getServerResponse();
			int min = response.getChallenge().getMin();
			int max = response.getChallenge().getMax();
			// A single-field spec whose challenge min equals its max uses that challenge range;
			// for example, 8 and 8 with one field gives 8..8. Any other case uses the server's
			// data field bounds at this index.
			if (spec.getFieldCount() != 1 || min != max)
			{
				bounds.min = response.getDataFields().get(index).getMin();
				bounds.max = response.getDataFields().get(index).getMax();
			}
			else
			{
				bounds.min = min;
				bounds.max = max;
			}
		}
		return bounds;
	}

	private static Bounds applyOverride(Bounds bounds, DataField field)
	{
		Bounds result = new Bounds();

		// A negative value means there is no override for that side.
		result.min = (field.getMinLength() > -1) ? field.getMinLength() : bounds.min;
		result.max = (field.getMaxLength() > -1) ? field.getMaxLength() : bounds.max;

		// An override that falls outside the base range resets both sides to the base; for
		// example, a base of 4..8 with a field of 2..6 gives 4..8, not 4..6.
		if (result.min < bounds.min || result.max > bounds.max)
		{
			result.min = bounds.min;
			result.max = bounds.max;
		}
		return result;
	}

	public static int getMaxLength(ActionModel model, FadParser fad, int index)
	{
		DataField field = model.getDataFields()[index];
		Bounds bounds = resolveBounds(fad, model.getCryptoAppIndex(), index);

		return applyOverride(bounds, field).max;
	}

	public static int getMaxValue(int cryptoAppIndex, FadParser fad, int index)
	{
		return resolveBounds(fad, cryptoAppIndex, index).max;
	}

	public static int getMinLength(ActionModel model, FadParser fad, int index)
	{
		DataField field = model.getDataFields()[index];
		Bounds bounds = resolveBounds(fad, model.getCryptoAppIndex(), index);

		return applyOverride(bounds, field).min;
	}

	public static int getMinValue(int cryptoAppIndex, FadParser fad, int index)
	{
		return resolveBounds(fad, cryptoAppIndex, index).min;
	}

	public static boolean isLengthOutOfRange(ActionModel model, FadParser fad, int index, String input)
	{
		int min = getMinLength(model, fad, index);
		int max = getMaxLength(model, fad, index);

		// A null input counts as length 0, so it is out of range whenever min is above 0.
		int length = (input == null) ? 0 : input.length();

		if (length < min || length > max)
		{
			return true;
		}
		return false;
	}
}
