/*
 * Keeps a room's list of client handlers and a list of name/value items. SetRoomItem looks an item
 * up through GetRoomItem and appends a new one only when no item has that name, so names stay
 * unique when items are added this way. Lookups are linear scans of RoomItemList.
 */
package server;

import java.util.ArrayList;
import java.util.List;

/**
 * Room class, which able to store information. Informations are pairs of name
 * and value.
 * 
 */
public class Room extends Thread {

	/**
	 * List of the clients handlers which are in this room
	 */
	public List<CliHandler> handlers = new ArrayList<CliHandler>();

	/**
	 * List of the room items
	 */
	public List<RoomItem> RoomItemList = new ArrayList<RoomItem>();

	/**
	 * The room name
	 */
	public String RoomName = "Default";

	/**
	 * Constructor of the room with a specified room name
	 * 
	 * @param name
	 *            the room name
	 */
	public Room(String name) {
		// A null name keeps the "Default" room name rather than storing null.
		if (name != null)
			RoomName = name;
	}

	/**
	 * Room item class
	 *
	 * Contain an information with name and value.
	 */
	public class RoomItem {

		/**
		 * The name of the information
		 */
		private String itemName;

		/**
		 * The value of the information
		 */
		private String itemValue;

		/**
		 * Constructor of the class
		 *
		 * @param name
		 *            the name of the item
		 */
		public RoomItem(String name) {
			itemName = name;
			// A new item starts with an empty value, not null, until SetRoomItem assigns one.
			itemValue = "";
		}

		/**
		 * Set the item value
		 * 
		 * @param value
		 *            the new value
		 */
		public void setValue(String value) {
			itemValue = value;
		}

		/**
		 * Get the item value
		 * 
		 * @return the item value
		 */
		public String getValue() {
			return itemValue;
		}

		/**
		 * Get the item name
		 *
		 * @return the item name
		 */
		public String getName() {
			return itemName;
		}

	}

	/**
	 * Get room item
	 * 
	 * @param name
	 *            item name to search
	 * @return the instance of the item if it exists, null if not
	 */
	public RoomItem GetRoomItem(String name) {
		RoomItem ret = null;
		for (int i = 0; i < RoomItemList.size(); i++) {
			RoomItem elem = RoomItemList.get(i);
			// The scan does not stop at a match, so if the list ever held two items with the same
			// name, the later one would be returned. The name must be non-null because it is
			// passed to compareTo.
			if (elem.getName().compareTo(name) == 0)
				ret = elem;
		}
		return ret;
	}

	/**
	 * Set room item or create it if not exists
	 * 
	 * @param name
	 *            the name of the item
	 * @param value
	 *            the new value of the item
	 */
	public void SetRoomItem(String name, String value) {
		// Get room item
		RoomItem item = GetRoomItem(name);

		// Create room item
		if (item == null) {
			// Only reached when no item with this name exists, which keeps names unique in
			// RoomItemList; e.g. SetRoomItem("x","1") then SetRoomItem("x","2") leaves one item x
			// with value 2.
			item = new RoomItem(name);
			RoomItemList.add(item);
		}

		// Set the room item value
		item.setValue(value);
	}
}
