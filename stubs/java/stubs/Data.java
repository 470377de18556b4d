/*
 * Stand-in for the remote data service's store, not the real one: the accounts of the data file
 * stubs/data.json with their users, devices and measure points, their events, and the app-info
 * version. Passwords changed by setPwd are kept in memory only.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Data {

	static final class Account {
		final String name;
		final String userName;
		final String target;
		final String url;
		volatile String password;
		final List<User> users = new ArrayList<User>();
		final JSONArray events;

		Account(JSONObject json) throws JSONException {
			name = json.getString("name");
			password = json.getString("password");
			userName = json.getString("user_name");
			target = json.getString("target_name");
			url = json.getString("url");
			events = json.getJSONArray("events");
		}

		List<Point> points() {
			List<Point> points = new ArrayList<Point>();
			for (User user : users) {
				for (Device device : user.devices) {
					points.addAll(device.points);
				}
			}
			return points;
		}

		Point point(String id) {
			for (Point point : points()) {
				if (point.id.equals(id)) {
					return point;
				}
			}
			return null;
		}
	}

	static final class User {
		final String id;
		final String name;
		final List<Device> devices = new ArrayList<Device>();

		User(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static final class Device {
		final String id;
		final User user;
		final List<Point> points = new ArrayList<Point>();

		Device(String id, User user) {
			this.id = id;
			this.user = user;
		}
	}

	final List<Account> accounts = new ArrayList<Account>();
	final String versionNo;
	final String versionText;

	Data(Path file) throws IOException, JSONException {
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		versionNo = json.getJSONObject("appinfo").getString("VERSIONNO");
		versionText = json.getJSONObject("appinfo").getString("VERSIONTEXT");
		JSONArray accountList = json.getJSONArray("accounts");
		for (int a = 0; a < accountList.length(); a++) {
			Account account = new Account(accountList.getJSONObject(a));
			JSONArray userList = accountList.getJSONObject(a).getJSONArray("users");
			for (int u = 0; u < userList.length(); u++) {
				JSONObject userJson = userList.getJSONObject(u);
				User user = new User(userJson.getString("id"), userJson.getString("name"));
				JSONArray deviceList = userJson.getJSONArray("devices");
				for (int d = 0; d < deviceList.length(); d++) {
					user.devices.add(device(deviceList.getJSONObject(d), user));
				}
				account.users.add(user);
			}
			accounts.add(account);
		}
	}

	private static Device device(JSONObject json, User user) throws JSONException {
		// a device without an id: the service answers its points without assetNo
		Device device = new Device(json.optString("id", null), user);
		JSONArray pointList = json.getJSONArray("points");
		for (int p = 0; p < pointList.length(); p++) {
			JSONObject point = pointList.getJSONObject(p);
			device.points.add(new Point(point.getString("id"), point.getString("name"), device,
					point.optBoolean("host"), point.optDouble("kw", 0)));
		}
		// a host (summary) meter measures the sum of its member points of the same device
		for (int p = 0; p < pointList.length(); p++) {
			JSONArray members = pointList.getJSONObject(p).optJSONArray("members");
			for (int m = 0; members != null && m < members.length(); m++) {
				for (Point member : device.points) {
					if (member.id.equals(members.getString(m))) {
						device.points.get(p).members.add(member);
					}
				}
			}
		}
		return device;
	}

	/** The account by its login name, or by its target name (the account id the app sends). */
	Account account(String name, boolean target) {
		for (Account account : accounts) {
			if ((target ? account.target : account.name).equals(name)) {
				return account;
			}
		}
		return null;
	}

	User user(String id) {
		for (Account account : accounts) {
			for (User user : account.users) {
				if (user.id.equals(id)) {
					return user;
				}
			}
		}
		return null;
	}

	Point point(String deviceId, String pointId) {
		for (Account account : accounts) {
			Point point = account.point(pointId);
			if (point != null && point.device.id.equals(deviceId)) {
				return point;
			}
		}
		return null;
	}
}
