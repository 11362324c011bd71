/*
 * Authorizes signing devices and recovers an earlier device-roster state of one account, given its
 * hash. `read` first accepts the current state if it already has that hash. Otherwise it replays
 * the signed chain from the start against the retained anchor and keeps the intermediate state
 * whose hash matches. `readVerified` wraps that result in `Verified`, which keeps copies of the
 * anchor and current state. `requireCurrent` then hands back the historical record only when given
 * that same anchor and state. `authorize` and `authorizeCurrent` check a device against loaded
 * anchor/state material, the first for a record's validity window and the second against an anchor
 * the caller retained.
 */
package ru.selvilor.app;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceRosterHistory {
	/**
	 * Holds private copies made at verification time, so the returned record cannot be separated
	 * from the anchor and current state it was proven against.
	 */
	static final class Verified {
		private final String user;
		private final JSONObject anchor, current, record;
		private Verified(
				String ownerAccount,
				JSONObject trusted,
				JSONObject verifiedCurrent,
				JSONObject history
		) throws Exception {
			user = ownerAccount;
			anchor = copy(trusted);
			current = copy(verifiedCurrent);
			record = copy(history);
		}
		JSONObject requireCurrent(
				String ownerAccount,
				JSONObject material,
				long trustedMs
		) throws Exception {
			// Anchor and state are compared by their serialized JSON text, so any change to a
			// field makes the match fail.
			if (!user.equals(ownerAccount)
					|| !anchor.toString().equals(material
							.getJSONObject("anchor").toString())
					|| !current.toString().equals(material
							.getJSONObject("state").toString()))
				throw new SecurityException("Проверенный "
						+ "исторический сертификат относится к другому "
						+ "корню или head");
			DeviceRoster.bindDevices(current,
					current.getJSONArray("devices"),
					trustedMs);
			return copy(record);
		}
	}
	private static JSONObject copy(JSONObject value) throws Exception {
		return new JSONObject(value.toString());
	}
	private static boolean sameHead(
			JSONObject left,
			JSONObject right
	) throws Exception {
		return GroupAuthority.integer(left.opt("sequence"))
				== GroupAuthority.integer(right.opt("sequence"))
				&& left.getString("hash").equals(right.getString("hash"))
				&& GroupAuthority.integer(left.opt("expires_at"))
				== GroupAuthority.integer(right.opt("expires_at"));
	}
	/**
	 * The record's window [issued_at, expires_at] must lie inside the roster's own window, and the
	 * device must be a roster member at the record's issue time.
	 */
	static JSONObject authorize(
			JSONObject loaded,
			JSONObject device,
			JSONObject record
	) throws Exception {
		JSONObject roster = loaded.getJSONObject("state");
		String user = device.getString("user_id");
		long activation = GroupAuthority.integer(record.opt("issued_at")),
				expiry = GroupAuthority.integer(record.opt("expires_at"));
		if (!user.equals(loaded.getJSONObject("anchor")
						.optString("user_id"))
				|| !user.equals(roster.optString("user_id"))
				|| GroupAuthority.integer(roster.opt("issued_at"))
				> activation
				|| GroupAuthority.integer(roster.opt("expires_at"))
				< expiry)
			throw new SecurityException(
					"Устройство подписанта не имеет "
					+ "подтверждённого срока полномочий"
			);
		DeviceRoster.requireMembers(
				roster,
				new JSONArray().put(device),
				activation
		);
		return copy(loaded);
	}
	/**
	 * Unlike authorize, this checks membership at the caller's trusted time and requires the
	 * loaded anchor to match the retained one.
	 */
	static JSONObject authorizeCurrent(
			JSONObject loaded,
			JSONObject device,
			JSONObject retainedAnchor,
			long trustedMs
	) throws Exception {
		String user = device.getString("user_id");
		JSONObject anchor = loaded.getJSONObject("anchor"),
				roster = loaded.getJSONObject("state");
		if (retainedAnchor == null
				|| !user.equals(anchor.optString("user_id"))
				|| !user.equals(roster.optString("user_id")))
			throw new SecurityException(
					"Нет актуального "
					+ "подтверждённого корня подписанта"
			);
		if (!GroupHistoryCodec.sameDevice(anchor, retainedAnchor))
			throw new SecurityException(
					"Корень подписанта изменился"
			);
		DeviceRoster.requireMembers(
				roster,
				new JSONArray().put(device),
				trustedMs
		);
		return copy(loaded);
	}
	static JSONObject read(
			String user,
			JSONObject retainedAnchor,
			JSONObject loadedState,
			String requiredHash,
			DeviceRosterClient.Request request,
			DeviceRosterClient.Active active,
			DeviceRosterClient.Clock clock
	) throws Exception {
		active.check();
		JSONObject anchor = copy(retainedAnchor),
				state = copy(loadedState), match = null, found = null;
		if (!user.equals(anchor.optString("user_id"))
				|| !user.equals(state.optString("user_id"))
				|| !state.getString("hash").matches("[a-f0-9]{64}")
				|| requiredHash == null
				|| !requiredHash.matches("[a-f0-9]{64}"))
			throw new SecurityException(
					"Не подтверждён корень "
					+ "исторического состава"
			);
		long head = GroupAuthority.integer(state.opt("sequence"));
		DeviceRoster.bindDevices(state,
				state.getJSONArray("devices"),
				clock.now());
		// The fast path needs no network: the requested hash is already the current head.
		if (requiredHash.equals(state.getString("hash"))) {
			active.check();
			DeviceRoster.bindDevices(state,
					state.getJSONArray("devices"),
					clock.now());
			return new JSONObject().put("anchor", anchor)
					.put("state", state);
		}
		// The replay starts at sequence 0, so heads 0 to 255 fit in four pages of 64 entries; for
		// example head 200 needs 201 entries in pages of 64, 64, 64 and 9.
		if (head >= 256)
			throw new SecurityException(
					"История устройств требует отдельного "
					+ "подтверждённого checkpoint"
			);
		long cursor = -1;
		int pages = 0, bytes = 0;
		while (cursor < head) {
			if (++pages > 4)
				throw new SecurityException(
						"Слишком длинная история устройств"
				);
			JSONObject page = copy(request.get(
					"/e2ee/device-roster?user_id="
					+ URLEncoder.encode(user, "UTF-8")
					+ "&after=" + cursor
					+ "&limit=64"
			));
			active.check();
			JSONArray entries = page.getJSONArray("entries");
			if (!user.equals(page.optString("user_id"))
					|| !sameHead(page.getJSONObject("head"), state)
					|| entries.length() < 1
					|| entries.length() > 64)
				throw new SecurityException(
						"Историческая цепочка изменилась "
						+ "или неполна"
				);
			bytes += entries.toString().length();
			if (bytes > 2 * 1024 * 1024)
				throw new SecurityException(
						"Слишком большая история устройств"
				);
			for (int i = 0; i < entries.length(); i++) {
				JSONObject item = entries.getJSONObject(i),
						document = item.getJSONObject("document");
				long issued = GroupAuthority.integer(
						document.opt("issued_at")
				);
				// An entry's issue time may be at most 120 seconds ahead of the local clock, which
				// allows for clock skew.
				if (!user.equals(document.optString("user_id"))
						|| GroupAuthority.integer(document.opt("sequence"))
						!= ++cursor
						|| document.getLong("sequence") > head
						|| issued > clock.now() + 120_000)
					throw new SecurityException(
							"Пропуск или неверное время "
							+ "истории устройств"
					);
				// Each document is applied to the state produced by the previous one, starting
				// from null at sequence 0, so `found` ends as the replayed head.
				found = DeviceRoster.advance(
						found,
						document,
						item.opt("proof"),
						anchor,
						issued
				);
				active.check();
				// `match` keeps the latest replayed state whose hash equals the requested one.
				if (requiredHash.equals(found.getString("hash")))
					match = copy(found);
			}
			if (GroupAuthority.integer(page.opt("next_after")) != cursor
					|| !Boolean.valueOf(cursor < head)
					.equals(page.opt("has_more")))
				throw new SecurityException(
						"Неверная страница истории устройств"
				);
		}
		// The result is valid only if the replay reached exactly the trusted head and passed
		// through the requested hash along the way.
		if (found == null || !sameHead(found, state) || match == null)
			throw new SecurityException(
					"Исторический состав не является "
					+ "предком подтверждённого"
			);
		DeviceRoster.bindDevices(state,
				state.getJSONArray("devices"),
				clock.now());
		active.check();
		return new JSONObject().put("anchor", anchor)
				.put("state", match);
	}
	static Verified readVerified(
			String user,
			JSONObject retainedAnchorValue,
			JSONObject loadedStateValue,
			String requiredHash,
			DeviceRosterClient.Request request,
			DeviceRosterClient.Active active,
			DeviceRosterClient.Clock clock
	) throws Exception {
		// The copies kept in `Verified` are the same anchor and state the chain was verified
		// against, so `requireCurrent` later checks against those exact values.
		JSONObject anchor = copy(retainedAnchorValue),
				state = copy(loadedStateValue),
				verified = read(user, anchor, state, requiredHash,
						request, active, clock);
		active.check();
		return new Verified(user, anchor, state, verified);
	}
}
