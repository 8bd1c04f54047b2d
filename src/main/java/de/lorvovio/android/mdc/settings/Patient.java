/*
 * Holds one patient case: case id, names, birth date, case begin and whether the patient is on the
 * room. It is built either from numbered intent extras or from direct values. toString renders a
 * German-labelled text with dd.MM.yyyy dates. Patients sort by case begin, earliest first.
 */
package de.lorvovio.android.mdc.settings;

import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Patient implements Comparable<Patient> {
	/**
	 * A single formatter shared by all instances.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd.MM.yyyy");
	private String caseId, givenName, familyName;
	private long birthDate, caseBegin;
	private boolean isOnRoom;

	/**
	 * index picks one set of extras; index 2 reads caseId2, givenName2 and so on. Missing strings
	 * become null, missing times become 0 (the epoch) and a missing isOnRoom becomes false.
	 */
	public Patient(Intent i, int index) {
		caseId = i.getStringExtra("caseId" + index);
		givenName = i.getStringExtra("givenName" + index);
		familyName = i.getStringExtra("familyName" + index);
		birthDate = i.getLongExtra("birthDate" + index, 0);
		caseBegin = i.getLongExtra("caseBegin" + index, 0);
		isOnRoom = i.getBooleanExtra("isOnRoom" + index, false);
	}

	public Patient(String caseId, String givenName, String familyName,
			long birthDate, long caseBegin, boolean isOnRoom) {
		this.caseId = caseId;
		this.givenName = givenName;
		this.familyName = familyName;
		this.birthDate = birthDate;
		this.caseBegin = caseBegin;
		this.isOnRoom = isOnRoom;
	}

	@Override
	public String toString() {
		return "FallNr: " + caseId + "    Name: " + familyName + ", "
				+ givenName + "\nGebDatum: "
				+ dateFormat.format(new Date(birthDate)) + "\nFallbeginn: "
				+ dateFormat.format(new Date(caseBegin));
	}

	public boolean isOnRoom() {
		return isOnRoom;
	}

	public String getCaseId() {
		return caseId;
	}

	/**
	 * Compares explicitly instead of subtracting, which avoids long-to-int overflow; caseBegin 100
	 * against 200 gives -1, and equal values give 0.
	 */
	@Override
	public int compareTo(Patient another) {
		return (caseBegin < another.caseBegin ? -1
				: (caseBegin > another.caseBegin ? 1 : 0));
	}

}
