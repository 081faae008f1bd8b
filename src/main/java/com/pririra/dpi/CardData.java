/*
 * Holds the personal and card values read from an identity card as plain strings, plus the list of
 * enrolled fingers. Setters store whatever a reader passes, with no parsing or checks, and a field
 * that is never set stays null. Each private field has a get/set pair, so Introspector sees it as
 * a bean property. ReadCard walks these properties by reflection, so a new field with a getter
 * appears in its output with no other change.
 */
package com.pririra.dpi;

import java.util.List;

/**
 * Data read from a card of either generation.
 * 
 */
public class CardData {
	/**
	 * Static, so one value is shared by the whole class; it has no getter or setter, so it is not
	 * a bean property and ReadCard does not print it.
	 */
	public static boolean flag;

	private String name;
	private String surname;
	private String middleName;
	private String title;
	private String address;
	/**
	 * Kept as text; the first-generation sample card gives day/month/year, as 15/03/1985.
	 */
	private String birthDate;
	private String birthPlace;
	private String city;
	private String region;
	private String postcode;
	private String country;
	private String nationality;
	private String gender;
	private String issueDate;
	/**
	 * Kept as text in the same day/month/year form; the second-generation sample gives 23/06/1994.
	 */
	private String expiryDate;
	private String documentNumber;
	private String chipNumber;
	private String height;
	private String eyeColour;
	private String hairColour;
	private String weight;
	private String issuingAuthority;
	private String occupation;
	private String maritalStatus;
	private String signature;
	private String fingerprint;
	private String portrait;
	private String cardStatus;
	/**
	 * In the tests, this equals the ASCII text of the card's EF 0101 with its first 5 bytes
	 * dropped.
	 */
	private String mrz;
	/**
	 * Decimal digits as text: the first-generation sample gives String.valueOf(0x01234567), which
	 * is 19088743, and the second-generation sample gives 2547123450101.
	 */
	private String cardNumber;
	/**
	 * Fingers enrolled on the card in the order the reader lists them, for example RIGHT_THUMB
	 * then LEFT_INDEX for the first-generation sample.
	 */
	private List<CardItem> entries;

	public String getName() {
		return name;
	}

	/**
	 * No trimming or validation: the second-generation sample's name arrives as L898902C<, with
	 * the trailing filler character kept.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public void setBirthPlace(String birthPlace) {
		this.birthPlace = birthPlace;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getNationality() {
		return nationality;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(String documentNumber) {
		this.documentNumber = documentNumber;
	}

	public String getChipNumber() {
		return chipNumber;
	}

	public void setChipNumber(String chipNumber) {
		this.chipNumber = chipNumber;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getEyeColour() {
		return eyeColour;
	}

	public void setEyeColour(String eyeColour) {
		this.eyeColour = eyeColour;
	}

	public String getHairColour() {
		return hairColour;
	}

	public void setHairColour(String hairColour) {
		this.hairColour = hairColour;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getIssuingAuthority() {
		return issuingAuthority;
	}

	public void setIssuingAuthority(String issuingAuthority) {
		this.issuingAuthority = issuingAuthority;
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	public String getMaritalStatus() {
		return maritalStatus;
	}

	public void setMaritalStatus(String maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getCardStatus() {
		return cardStatus;
	}

	public void setCardStatus(String cardStatus) {
		this.cardStatus = cardStatus;
	}

	public String getMrz() {
		return mrz;
	}

	public void setMrz(String mrz) {
		this.mrz = mrz;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	/**
	 * Returns the stored list itself, not a copy, so a change made by the caller shows in this
	 * object.
	 */
	public List<CardItem> getEntries() {
		return entries;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list change these entries; null
	 * is accepted.
	 */
	public void setEntries(List<CardItem> entries) {
		this.entries = entries;
	}
}
