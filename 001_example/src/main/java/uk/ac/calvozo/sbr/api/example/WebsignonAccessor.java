/*
 * Fetches one user's details from the Websignon sentry service as plain-text key=value lines and
 * turns them into a User. getUserInformation does the GET and the status check, and parseUser maps
 * the recognised keys onto the User setters. The HttpClient is shared across calls, and each
 * request's connection is released in a finally block.
 */
package uk.ac.calvozo.sbr.api.example;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Provides user-focused access to the Websignon API.
 */
public final class WebsignonAccessor {
	private final HttpClient client = new HttpClient();
	
	/**
	 * Returns a populated {@link User} for the given usercode. 
	 */
	public User getUserInformation(final String usercode) {
		String url = "https://websignon.university.example/sentry?requestType=4&user=" + usercode;
		GetMethod method = new GetMethod(url);
		method.setRequestHeader(new Header("User-Agent", "Sample Developer (developer@mail.example), IT Services, x00000")); // BE NICE!
		try {
			// On any status other than 200 the process exits with code 1 after printing hints and
			// the body, so callers only ever see a parsed User or an IllegalStateException from IO
			// failure.
			int status = client.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				System.err.println("Got HTTP status code " + status);
				System.err.println("Are you on the websignon whitelist?");
				System.err.println(method.getResponseBodyAsString());
				System.exit(1);
			}
			
			// parse each line of the response into the user object
			String response = method.getResponseBodyAsString();
			return parseUser(response);
		} catch (IOException e) {
			throw new IllegalStateException("There was an exception executing the method", e);
		}
		finally {
			method.releaseConnection();
		}
	}
	
	
	/**
	 * Populates the properties of the returned {@link User}.
	 */
	private User parseUser(final String response) {
		User user = new User();
		for (String line : response.split("\n")) {
			line = line.trim();
			// Each trimmed line splits at its last '=', so "name=A=B" gives key "name=A" and value
			// "B", and that key is ignored. A line with no '=' makes substring(0, -1) throw
			// StringIndexOutOfBoundsException.
			String key = line.substring(0, line.lastIndexOf("="));
			String value = line.substring(line.lastIndexOf("=")+1);
			if (key.equals("id")) {
				user.setId(value);
			} else if (key.equals("user")) {
				user.setUsercode(value);
			} else if (key.equals("student")) {
				// Boolean.valueOf yields true only for "true", ignoring case; any other text gives
				// false.
				user.setStudent(Boolean.valueOf(value));
			} else if (key.equals("staff")) {
				user.setStaff(Boolean.valueOf(value));
			} else if (key.equals("name")) {
				user.setName(value);
			} else if (key.equals("dept")) {
				user.setDept(value);
			} else if (key.equals("warwickcategory")) {
				user.setWarwickCategory(value);
			} else if (key.equals("warwickyearofstudy")) {
				// A non-numeric value throws NumberFormatException. If the key is absent, the
				// value stays 0, which generatePageContent treats as having no year of study.
				user.setWarwickYearOfStudy(Integer.parseInt(value));
			}
		}
		return user;
	}
	
	/**
	 * Data class representing a user and their Websignon details.
	 */
	public static class User {
		/**
		 * Fields left unset by the response keep Java defaults: null strings, false flags and a
		 * year of 0.
		 */
		private String id;
		private String usercode;
		private boolean staff;
		private boolean student;
		private String name;
		private String dept;
		private String warwickCategory;
		private int warwickYearOfStudy;
		public String getId() {return id;}
		public void setId(final String id) {this.id = id;}
		public String getUsercode() {return usercode;}
		public void setUsercode(final String usercode) {this.usercode = usercode;}
		public boolean isStaff() {return staff;}
		public void setStaff(final boolean staff) {this.staff = staff;}
		public boolean isStudent() {return student;}
		public void setStudent(final boolean student) {this.student = student;}
		public String getName() {return name;}
		public void setName(final String name) {this.name = name;}
		public String getDept() {return dept;}
		public void setDept(final String dept) {this.dept = dept;}
		public String getWarwickCategory() {return warwickCategory;}
		public void setWarwickCategory(final String warwickCategory) {this.warwickCategory = warwickCategory;}
		public int getWarwickYearOfStudy() {return warwickYearOfStudy;}
		public void setWarwickYearOfStudy(final int warwickYearOfStudy) {this.warwickYearOfStudy = warwickYearOfStudy;}
	}
}
