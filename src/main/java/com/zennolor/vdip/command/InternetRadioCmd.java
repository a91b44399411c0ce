package com.zennolor.vdip.command;

/**
 * Command ids of the VDIP_INTERNET_RADIO dialect, written to the two command bytes of a Request
 * (and to the return-command field of an internet radio Ack).<br>
 * Both ends of the link share this table, so every value must stay unique. A GET_x and its RET_x
 * are neighbours. Groups: 0x00xx player capabilities, status and the ack (0x000A, the id
 * PanasonicProtocol reads as an IR ack), 0x002x notifications from the app (0x0021 is the
 * per-second track time, whose acks PanasonicProtocol leaves out of its log), 0x01xx lists,
 * 0x02xx track information, 0x03xx playback control, 0x04xx rating and favorites, 0x05xx voice
 * tags.
 */
@SuppressWarnings("javadoc")
public enum InternetRadioCmd {

	VDIP_GET_PLAYER_CAPABILITIES   ((char) 0x0001),
	VDIP_RET_PLAYER_CAPABILITIES   ((char) 0x0002),
	VDIP_GET_ARTWORK_CAPABILITIES  ((char) 0x0003),
	VDIP_RET_ARTWORK_CAPABILITIES  ((char) 0x0004),
	VDIP_GET_PLAYBACK_STATUS       ((char) 0x0005),
	VDIP_RET_PLAYBACK_STATUS       ((char) 0x0006),
	VDIP_IR_RET_ACK                ((char) 0x000A),

	VDIP_NOTIFY_PLAYBACK_STATUS    ((char) 0x0020),
	VDIP_NOTIFY_TRACK_TIME         ((char) 0x0021),
	VDIP_NOTIFY_TRACK_CHANGE       ((char) 0x0022),
	VDIP_NOTIFY_TRACK_FINISHED     ((char) 0x0023),
	VDIP_NOTIFY_BUFFERING          ((char) 0x0024),
	VDIP_GENERIC_NOTIFICATION      ((char) 0x0025),

	VDIP_GET_LIST_LENGTH           ((char) 0x0101),
	VDIP_RET_LIST_LENGTH           ((char) 0x0102),
	VDIP_GET_LIST_ELEMENTS         ((char) 0x0103),
	VDIP_RET_LIST_ELEMENTS         ((char) 0x0104),
	VDIP_SELECT_LIST_ELEMENT       ((char) 0x0105),
	VDIP_RET_SELECT_LIST_ELEMENT   ((char) 0x0106),
	VDIP_GET_ACTIVE_LIST_LENGTH    ((char) 0x0107),
	VDIP_RET_ACTIVE_LIST_LENGTH    ((char) 0x0108),

	VDIP_GET_TRACK_TITLE           ((char) 0x0201),
	VDIP_RET_TRACK_TITLE           ((char) 0x0202),
	VDIP_GET_TRACK_DURATION        ((char) 0x0203),
	VDIP_RET_TRACK_DURATION        ((char) 0x0204),
	VDIP_GET_TRACK_ARTIST          ((char) 0x0205),
	VDIP_RET_TRACK_ARTIST          ((char) 0x0206),
	VDIP_GET_TRACK_ALBUM           ((char) 0x0207),
	VDIP_RET_TRACK_ALBUM           ((char) 0x0208),
	VDIP_GET_TRACK_GENRE           ((char) 0x0209),
	VDIP_RET_TRACK_GENRE           ((char) 0x020A),
	VDIP_GET_TRACK_ALBUM_ART       ((char) 0x020B),
	VDIP_RET_TRACK_ALBUM_ART       ((char) 0x020C),
	VDIP_GET_TRACK_AUX_INFO        ((char) 0x020D),
	VDIP_RET_TRACK_AUX_INFO        ((char) 0x020E),

	VDIP_PLAY_TRACK                ((char) 0x0301),
	VDIP_PAUSE_TRACK               ((char) 0x0302),
	VDIP_SEEK_TRACK_NEXT           ((char) 0x0303),
	VDIP_SEEK_TRACK_PREVIOUS       ((char) 0x0304),
	VDIP_FAST_FORWARD              ((char) 0x0305),
	VDIP_FAST_REWIND               ((char) 0x0306),

	VDIP_SET_LIKE_TRACK            ((char) 0x0401),
	VDIP_SET_DISLIKE_TRACK         ((char) 0x0402),
	VDIP_SET_FAVORITES             ((char) 0x0403),

	VDIP_GET_VOICE_TAG_LIST_LENGTH ((char) 0x0501),
	VDIP_RET_VOICE_TAG_LIST_LENGTH ((char) 0x0502),
	VDIP_GET_VOICE_TAG_LIST        ((char) 0x0503),
	VDIP_RET_VOICE_TAG_LIST        ((char) 0x0504),
	VDIP_SELECT_VOICE_TAG          ((char) 0x0505);

	private final char id;

	InternetRadioCmd(char id) {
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
