/*
 * Adds to CardData the values that only one card generation holds: photo bytes, kept in a
 * different field for each generation, and descriptive strings about the chip and the card.
 * Accessors store and return references as given, so getRawData and getImage hand out the stored
 * arrays themselves. ReadCard prints these properties together with the inherited ones and shows
 * each byte array only as its length.
 */
package com.pririra.dpi;

/**
 * Card data with the fields that only one card generation holds.
 * 
 */
public class ExtendedCardData extends CardData {
	/**
	 * In the first-generation test, this equals that card's EF 0102 under A0000002471001 with its
	 * first 104 bytes dropped.
	 */
	private byte[] rawData;	// photo of a first-generation card
	/**
	 * In the second-generation test, this equals the same EF 0102 with its first 78 bytes dropped.
	 */
	private byte[] image;	// photo of a second-generation card
	private String manufacturer;
	private String modelName;
	private String firmware;
	private String chipType;
	private String protocol;
	private String algorithm;
	private String keyLength;
	private String mode;
	private String padding;
	private String checksum;
	private String version;
	private String vendor;
	private String label;
	private String note;
	private String tag;

	public byte[] getRawData() {
		return rawData;
	}

	/**
	 * Stores the reference itself, so changing the array afterwards changes this data; the same
	 * holds for setImage.
	 */
	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getChipType() {
		return chipType;
	}

	public void setChipType(String chipType) {
		this.chipType = chipType;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getKeyLength() {
		return keyLength;
	}

	public void setKeyLength(String keyLength) {
		this.keyLength = keyLength;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getPadding() {
		return padding;
	}

	public void setPadding(String padding) {
		this.padding = padding;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
