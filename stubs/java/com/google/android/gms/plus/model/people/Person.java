// Stand-in for Google Play services, written for this project: a Google+ profile.
// A null field (gender -1) is absent for the has...() methods.
package com.google.android.gms.plus.model.people;

public class Person {
	public static final class Gender {
		public static final int MALE = 0;
		public static final int FEMALE = 1;
	}

	public static final class Name {
		private final String givenName;
		private final String familyName;

		Name(String givenName, String familyName) {
			this.givenName = givenName;
			this.familyName = familyName;
		}

		public String getGivenName() { return givenName; }

		public String getFamilyName() { return familyName; }
	}

	public static final class Image {
		private final String url;

		Image(String url) { this.url = url; }

		public boolean hasUrl() { return url != null; }

		public String getUrl() { return url; }
	}

	private final String id;
	private final String displayName;
	private final Name name;
	private final String nickname;
	private final int gender;
	private final Image image;
	private final String currentLocation;

	public Person(String id, String displayName) { this(id, displayName, null, null, null, -1, null, null); }

	public Person(String id, String displayName, String givenName, String familyName, String nickname,
				  int gender, String imageUrl, String currentLocation) {
		this.id = id;
		this.displayName = displayName;
		this.name = givenName == null && familyName == null ? null : new Name(givenName, familyName);
		this.nickname = nickname;
		this.gender = gender;
		this.image = imageUrl == null ? null : new Image(imageUrl);
		this.currentLocation = currentLocation;
	}

	public boolean hasId() { return id != null; }
	public String getId() { return id; }

	public boolean hasName() { return name != null; }
	public Name getName() { return name; }

	public boolean hasDisplayName() { return displayName != null; }
	public String getDisplayName() { return displayName; }

	public boolean hasNickname() { return nickname != null; }
	public String getNickname() { return nickname; }

	public boolean hasGender() { return gender >= 0; }
	public int getGender() { return gender; }

	public boolean hasImage() { return image != null; }
	public Image getImage() { return image; }

	public boolean hasCurrentLocation() { return currentLocation != null; }
	public String getCurrentLocation() { return currentLocation; }
}
