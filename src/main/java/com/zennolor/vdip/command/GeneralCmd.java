package com.zennolor.vdip.command;

/**
 * Command ids of the VDIP_GENERIC dialect, written to the two command bytes of a Request (and to
 * the return-command field of a generic Ack).<br>
 * Both ends of the link share this table, so every value must stay unique. Groups:
 * 0x00xx queries of the app by the head unit (and their returns), 0x000A the generic ack,
 * 0x0010 settings, 0x01xx queries of the head unit by the app (and their returns).
 */
@SuppressWarnings("javadoc")
public enum GeneralCmd {

	VDIP_GET_APP_CAPABILITIES ((char) 0x0001),
	VDIP_RET_APP_CAPABILITIES ((char) 0x0002),
	VDIP_GET_APP_AUTHID       ((char) 0x0003),
	VDIP_RET_APP_AUTHID       ((char) 0x0004),
	VDIP_GET_APP_LOGO         ((char) 0x0005),
	VDIP_RET_APP_LOGO         ((char) 0x0006),
	VDIP_GET_APP_BRANDIMAGE   ((char) 0x0007),
	VDIP_RET_APP_BRANDIMAGE   ((char) 0x0008),
	VDIP_RET_ACK              ((char) 0x000A),
	VDIP_SET_LANGUAGE         ((char) 0x0010),
	VDIP_GET_HU_CAPABILITIES  ((char) 0x0101),
	VDIP_RET_HU_CAPABILITIES  ((char) 0x0102),
	VDIP_GET_HU_INFO          ((char) 0x0103),
	VDIP_RET_HU_INFO          ((char) 0x0104),
	VDIP_GET_HU_BRANDIMAGE    ((char) 0x0105),
	VDIP_RET_HU_BRANDIMAGE    ((char) 0x0106);

	private final char id;

	GeneralCmd(char id) {
		this.id = id;
	}

	/**
	 * Gets the command id as written to the packet
	 * @return the two byte command id
	 */
	public char value() {
		return this.id;
	}
}
