/*
 * Fetches and verifies the device-roster chain of one account up to a head that the caller has
 * already authenticated, resuming from the last roster the caller observed. `read` validates its
 * inputs, pulls pages of signed entries through `Request`, and checks that each page names the
 * same head and continues the sequence without gaps. It then has `DeviceRoster` verify the chain
 * and bind the devices. New state is saved through `Commit` before it is returned. `Active.check`
 * runs after every network round trip and after the save, so a caller can abort between steps.
 */
package ru.selvilor.app;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceRosterClient {
	interface Request {
		JSONObject get(String relative) throws Exception;
	}
	interface Commit {
		void save(JSONObject roster, JSONObject observed) throws Exception;
	}
	interface Active {
		void check() throws Exception;
	}
	interface Clock {
		long now();
	}
	static final class Result {
		final JSONObject state;
		final JSONArray devices;
		Result(JSONObject state, JSONArray devices) {this.state = state; this.devices = devices;}
	}
	private static JSONObject copy(JSONObject value) throws Exception {return new JSONObject(value.toString());}
	/**
	 * Accepts only finite, non-negative whole numbers up to 2^53−1, the largest integer a double
	 * holds exactly; for example 3.0 passes, while 2.5, −1 or a numeric string throw.
	 */
	private static long integer(Object value) throws Exception {
		if (!(value instanceof Number)) throw new SecurityException("Неверная версия каталога");
		Number number = (Number) value;
		double real = number.doubleValue();
		if (!Double.isFinite(real) || real != Math.rint(real) || real < 0 || real > 9.007199254740991E15) throw new SecurityException("Неверная версия каталога");
		return number.longValue();
	}
	/**
	 * Rebuilds a head from just sequence, hash and expiry, so extra fields in the source object
	 * never reach later comparisons.
	 */
	private static JSONObject head(JSONObject value) throws Exception {
		long sequence = integer(value.opt("sequence")),
				expires = integer(value.opt("expires_at"));
		String hash = value.getString("hash");
		if (!hash.matches("[a-f0-9]{64}"))
			throw new SecurityException("Нет подписанной версии каталога");
		return new JSONObject()
				.put("sequence", sequence)
				.put("hash", hash)
				.put("expires_at", expires);
	}
	private static boolean same(JSONObject left, JSONObject right) throws Exception {
		return left.getLong("sequence") == right.getLong("sequence")
				&& left.getString("hash").equals(right.getString("hash"))
				&& left.getLong("expires_at") == right.getLong("expires_at");
	}
	/**
	 * Fails closed: every rejection is a SecurityException, and nothing is committed unless the
	 * whole chain up to the authenticated head has been verified.
	 */
	static Result read(
			String user,
			JSONArray advertised,
			JSONObject authenticated,
			JSONObject observedSource,
			JSONObject owner,
			Request request,
			Commit commit,
			Active active,
			Clock clock
	) throws Exception {
		// All inputs are copied before use, so the caller's objects are never modified and later
		// changes to them do not affect this run.
		active.check();
		JSONObject verifiedHead = head(copy(authenticated));
		JSONObject ownerCopy = copy(owner);
		JSONObject observed = observedSource == null ? null : copy(observedSource);
		JSONArray advertisedCopy = advertised == null ? null : new JSONArray(advertised.toString());
		JSONArray entries = new JSONArray();
		if (!user.equals(ownerCopy.getString("user_id"))
				|| (observed != null && !user.equals(observed.getString("user_id")))
		) throw new SecurityException("Реестр другого аккаунта");
		// An observed roster ahead of the authenticated head, or at the same sequence with a
		// different head, means rollback or a fork.
		if (observed != null && (observed.getLong("sequence") > verifiedHead.getLong("sequence")
				|| (observed.getLong("sequence") == verifiedHead.getLong("sequence")
						&& !same(head(observed), verifiedHead)))) throw new SecurityException("Откат или разветвление каталога");
		long cursor = observed == null ? -1 : observed.getLong("sequence"),
				target = verifiedHead.getLong("sequence");
		// With no observed roster the cursor is −1, so a target of 255 gives a gap of 256 and is
		// accepted, while 256 gives 257 and is rejected.
		if (target - cursor > 256) throw new SecurityException(
				"Цепочка требует отдельного полного восстановления"
		);
		// Example: observed sequence 10 and target 100 request after=10; entries must be numbered
		// 11, 12, … in order, next_after must equal the last one, and has_more must be true
		// exactly while the cursor is below 100.
		for (int transferred = 0; cursor < target;) {
			JSONObject response = request.get("/e2ee/device-roster?user_id="
					+ URLEncoder.encode(user, "UTF-8") + "&after="
					+ cursor + "&limit=64"
			);
			active.check();
			JSONObject page = copy(response);
			JSONArray pageEntries = page.getJSONArray("entries");
			if (!user.equals(page.getString("user_id")) || !same(head(page.getJSONObject("head")), verifiedHead)
					|| pageEntries.length() == 0 || pageEntries.length() > 64)
				throw new SecurityException("Подписанная цепочка изменилась или неполна");
			// The serialized length of each page is added up, so the total download across all
			// pages is capped at 2 MiB of text.
			transferred += pageEntries.toString().length();
			if (transferred > 2 * 1024 * 1024
					|| entries.length() + pageEntries.length() > 256
			) throw new SecurityException("Слишком большая цепочка");
			for (int index = 0; index < pageEntries.length(); index++) {
				JSONObject entry = pageEntries.getJSONObject(index);
				JSONObject document = entry.getJSONObject("document");
				if (!user.equals(document.getString("user_id"))
						|| integer(document.opt("sequence")) != ++cursor
				) throw new SecurityException("Пропуск в подписанной цепочке");
				entries.put(entry);
			}
			if (integer(page.opt("next_after")) != cursor
					|| cursor > target
					|| !Boolean.valueOf(cursor < target).equals(page.opt("has_more")))
				throw new SecurityException("Неверная страница подписанной цепочки");
		}
		// Entries are empty only when the observed sequence already equals the target, and the
		// check above has confirmed that its head matches.
		JSONObject roster = entries.length() == 0 ? observed
				: DeviceRoster.verifyChain(
						observed,
						entries,
						ownerCopy,
						clock.now()
				);
		active.check();
		if (roster == null || !same(head(roster), verifiedHead))
			throw new SecurityException("Конец цепочки не совпадает с каталогом");
		JSONArray devices = DeviceRoster.bindDevices(
				roster,
				advertisedCopy == null ? roster.getJSONArray("devices")
						: advertisedCopy,
				clock.now()
		);
		// State is saved only when new entries were verified, and the save receives both the new
		// roster and the previous one.
		if (entries.length() > 0) {
			commit.save(copy(roster), observed == null ? null : copy(observed));
			active.check();
		}
		// Binding runs again with a fresh clock reading after the save, which can be slow, before
		// the roster is returned.
		DeviceRoster.bindDevices(roster, devices, clock.now());
		return new Result(copy(roster), devices);
	}
}
