/*
 * Holds the account values kept between runs: username, password, installation ID, email and the
 * email-confirmed flag. FilesystemStorage reads them from, and writes them to, a preferences store
 * under fixed keys.
 */
package net.jallelio.textone.storage.fs;

import java.io.IOException;

import net.jallelio.textone.platform.SharedPreferences;

class UserSettings {
	private String username;
	private String password;
	private String installation;
	private String email;
	private boolean confirmed;
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setConfirmEmail(boolean isConfirmed) {
		confirmed = isConfirmed;
	}
	
	public boolean isEmailConfirmed() {
		return confirmed;
	}

	/**
	 * Keys that are absent read as null, or as false for the confirmed flag, so an empty store
	 * yields no credentials.
	 */
	public void read(SharedPreferences in) throws IOException{
		username = in.getString("username", null);
		password = in.getString("password", null);
		installation = in.getString("installation", null);
		email = in.getString("email", null);
		confirmed = in.getBoolean("confirmed", false);
	}

	/**
	 * Writes all five values on every save, including nulls, so the stored copy mirrors memory
	 * exactly.
	 */
	public void write(SharedPreferences out) throws IOException{
		out.putString("username", username);
		out.putString("password",password);
		out.putString("installation", installation);
		out.putString("email", email);
		out.putBoolean("confirmed", confirmed);
	}

	/**
	 * The installation ID is left untouched, so it survives rollbacks, failed loads and account
	 * deletion.
	 */
	public void cleanup() {
		username = null;
		password = null;
		email = null;
		confirmed = false;
	}

	public String getInstallationID() {
		return installation;
	}

	public void setInstallationID(String installation) {
		this.installation = installation;
	}

}
