/*
 * Serves one client socket per thread. It reads length-prefixed Scol frames and decodes a hex flag
 * word, then either acts on a reserved instruction or relays the frame within the client's room. A
 * static synchronized list of rooms is shared by all handlers. A client joins "Default" when it
 * connects and may move to an AppId-prefixed room with setRoom, which announces the leave and the
 * join and exchanges room and client items. Every reply goes through formatMessage, which picks
 * recipients by flag and encrypts for each one with that recipient's keys. It then calls
 * sendMessage, which splits oversized payloads into multi-part frames.
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each instance owns one connection. Its run loop reads from the socket, while other handlers in
 * the same room write to this instance's out writer and read its keys when they deliver messages
 * to it.
 */
public class CliHandler extends Thread {
  /**
   * Number of distinct voters in CliKickList at which run stops serving this client; with 2, the
   * second vote drops the client the next time it sends a byte.
   */
  static int iHitBeforeKick = 2;
  /**
   * Flag bits are OR-ed together and carried as a hex string in parameter 1 of a frame, so each
   * one is tested with a bitwise AND.
   */
  static int iComFlagDefault = 0x00;
  /**
   * RSA and AES select the payload encryption; the code tests AES first everywhere, so AES wins
   * when both bits are set.
   */
  static int iComFlagRSA = 0x01;
  static int iComFlagAES = 0x02; 
  /**
   * Broad reaches every handler in the room including the sender, while BroadOthers alone skips
   * the sender.
   */
  static int iComFlagBroad = 0x04;
  /**
   * Multi marks a non-final chunk of a split payload and MultiEnd the last chunk; run concatenates
   * chunks until it sees MultiEnd.
   */
  static int iComFlagMulti = 0x08;
  static int iComFlagMultiEnd = 0x10;
  static int iComFlagFile = 0x20;
  /**
   * Private routes a reply only to the client whose id arrives in parameter 2, and only outside
   * the Default room.
   */
  static int iComFlagPrivate = 0x40;
  static int iComFlagBroadOthers = 0x80;
  /**
   * Payload length in chars at which sendMessage starts splitting, and also the size of each
   * chunk.
   */
  static int iMaxMessageSize = 16384;
/*  scol static initializer */
  static List<Room> RoomList = Collections.synchronizedList(new ArrayList<Room>());

/*	scol connection var */
	private Socket socket;
  /**
   * ISO-8859-1 maps each byte to one char in the range 0 to 255, so in.read() yields the raw byte
   * values that the length header needs.
   */
  private BufferedReader in;
  private PrintWriter out;

/*	scol client data */
  private List<CliItem> CliItemList = new ArrayList<CliItem>();
  /**
   * Handlers that voted to kick this client; stdMessage adds a voter only if it is not already
   * listed, so the size counts distinct voters.
   */
  private List<CliHandler> CliKickList = new ArrayList<CliHandler>();

/*	scol Room data */
  private Room CurrentRoom = null;

/*	scol Security */
  private ScolSecurity cliSecurity = new ScolSecurity(1024);
  /**
   * Null until the client sends setCliSecure; formatMessage in other handlers reads it when it
   * RSA-encrypts a message for this client.
   */
  private String rsaCliPublicKey;
  
/* AppId */
  private String AppId;

  /**
   * Seeds ClientId from the thread id and Login as "Guest_" plus that id, so thread id 12 gives
   * "Guest_12". CurrentRoom stays null until run calls setRoom, so the room-based methods must not
   * run before that.
   */
  public CliHandler(Socket socket) throws IOException {
    this.socket = socket;
    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
    out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1"));
    SetCliItem("ClientId", Long.toString(this.getId()));
    SetCliItem("Login", new StringBuilder("Guest_").append(Long.toString(this.getId())).toString());
  }

  /**
   * Scans a snapshot of the current room's handlers and stops at the first exact ClientId match.
   * It returns null when the id is not in this client's room, even if a client with that id exists
   * in another room.
   */
  public CliHandler getCliById(String id){
    CliHandler ret = null;
    CliHandler handler;
    boolean isfind = false;
    Object[] htab = this.CurrentRoom.handlers.toArray();
    for (int i = 0; (i < htab.length) && !isfind; ++i) {
	    synchronized (this.CurrentRoom.handlers) {
        handler = (CliHandler) htab[i];
        if (handler.getCID().compareTo(id) == 0){
          isfind = true;
          ret = handler;
		    }
	    }
    }
    return ret;
  }
  
  /**
   * Checks the login case-insensitively against every client in every room except this one, so
   * "bob" counts as used when "Bob" exists elsewhere. Holding the RoomList lock keeps addRoom and
   * the other RoomList-locked blocks from changing the room list during the scan.
   */
  public boolean isLoginInUse(String login) {
    boolean ret = false;
    synchronized (RoomList) {
      for (int i = 0; (i < RoomList.size()) && !ret; ++i) {
        Room troom = RoomList.get(i);
        for (int j = 0; (j < troom.handlers.size()) && !ret; ++j) {
          CliHandler tcli = troom.handlers.get(j);
          if ((tcli.getCLogin().compareToIgnoreCase(login) == 0)  && (tcli != this))
            ret = true;
        }
      }
    }
    return ret;
  }
  
  /**
   * Tries the requested login first, then appends _1, _2 and so on to the original name, never to
   * the previous try. For example, if "Bob" and "Bob_1" are taken, the result is "Bob_2".
   */
  public String getNewLogin(String dlogin) {
    String plogin = dlogin;
    int i = 1;
    while(isLoginInUse(plogin)){
      plogin = new StringBuilder(dlogin).append("_").append(i).toString();
      ++i;
    }
    return plogin;
  }
  /**
   * Returns an empty string only when there is no ClientId item; the constructor always sets one,
   * so this is normally the thread id.
   */
  public String getCID() {
    CliItem UserItem;
    String userId = new String("");
    UserItem = GetCliItem("ClientId");
    if (UserItem != null)
      userId = UserItem.getValue();
    return userId;
  }
  
  /**
   * Same lookup as getCID for the Login item; callers such as isLoginInUse rely on it never
   * returning null.
   */
  public String getCLogin() {
    CliItem UserItem;
    String userLogin = new String("");
    UserItem = GetCliItem("Login");
    if (UserItem != null)
      userLogin = UserItem.getValue();
    return userLogin;
  }

  /**
   * Leaves the old room and announces delUser, picks or creates the new room, joins it, and then,
   * outside Default, exchanges the addUser notices and the room and client items.
   */
  public void setRoom(String name) {
/*  remove client from room */
    if (this.CurrentRoom != null){
      // Removing this handler before the broadcast means the delUser notice reaches only the
      // members who remain, because formatMessage broadcasts to CurrentRoom while it still points
      // at the old room.
      this.CurrentRoom.handlers.remove(this);
      if (this.CurrentRoom.RoomName != "Default") {
        List<String> connectInform = new ArrayList<String>();
        connectInform.add("srvMessage");         // 0
        connectInform.add(Integer.toHexString(iComFlagAES | iComFlagBroad));  // 1
        connectInform.add(ScolMessage.addQuotes("delUser"));    // 2
        connectInform.add(ScolMessage.addQuotes(this.getCID()));
        connectInform.add("NIL");
        // An mpos of 3 makes parameters 3 and 4 the payload that formatMessage AES-encrypts for
        // each recipient, with each recipient's own key.
        this.formatMessage(connectInform, 3, null);
      }
    }
/*  set currant room to default or name  */
    if ((this.AppId == null) || (name == null) || ScolMessage.isNil(name)) {
      // A client without an AppId, or one asking for a null or NIL name, always ends up in the
      // shared Default room.
      this.CurrentRoom = this.addRoom("Default");
    }
    else{
      if (name.equals("Default"))
        this.CurrentRoom = addRoom("Default");
      else{
        // Room names are scoped by AppId, so AppId "app" and name "lobby" give room "applobby",
        // and two apps using the same name never share a room.
        this.CurrentRoom = addRoom(new StringBuilder(this.AppId).append(name).toString());
      }
    }
	  ScolServer.logger.info(new StringBuilder("SetRoom : ").append(this.CurrentRoom.RoomName).toString());
    // The client is added before the addUser broadcast, and the Broad flag includes the sender, so
    // the new client also receives its own addUser.
    this.CurrentRoom.handlers.add(this);
/*  broadcast new connection if not default room  */
    if (this.CurrentRoom.RoomName != "Default") {
      List<String> connectInform = new ArrayList<String>();
      connectInform.add("srvMessage");         // 0
      connectInform.add(Integer.toHexString(iComFlagAES | iComFlagBroad));  // 1
      connectInform.add(ScolMessage.addQuotes("addUser"));    // 2
      connectInform.add(ScolMessage.addQuotes(this.getCID()));
      connectInform.add(ScolMessage.addQuotes(this.getCLogin()));
      this.formatMessage(connectInform, 3, null);
      int i;
/*      Preparing the connection info  */
/*      Send room items list  */
      for (i = 0; (i < this.CurrentRoom.RoomItemList.size()); i++) {
        Room.RoomItem ritem = this.CurrentRoom.RoomItemList.get(i);
        if (ritem != null) {
          List<String> formatedRep = new ArrayList<String>();
          formatedRep.add("srvMessage");
          formatedRep.add(Integer.toHexString(iComFlagAES));
          formatedRep.add(ScolMessage.addQuotes("getRoomItem")); 
          formatedRep.add(ScolMessage.addQuotes(ritem.getName()));
          formatedRep.add(ritem.getValue());
          this.formatMessage(formatedRep, 3, null);
        }
      }
/*      Send new client items list  */
      for (i = 0; i < this.CliItemList.size(); i++) {
        CliItem item = this.CliItemList.get(i);
        if (item != null) {
          List<String> formatedRep = new ArrayList<String>();
          formatedRep.add("usrMessage");
          formatedRep.add(Integer.toHexString(iComFlagAES | iComFlagBroad));
          formatedRep.add(ScolMessage.addQuotes(this.getCID()));
          formatedRep.add(ScolMessage.addQuotes("getCliItem")); 
          formatedRep.add(ScolMessage.addQuotes(item.getName()));
          formatedRep.add(item.getValue());
          this.formatMessage(formatedRep, 4, null);
        }
      }
/*      Send connection info to the new client  */
/*      Send room info to new client broadcast client info */
      List<String> roomEvent = new ArrayList<String>();
      roomEvent.add("srvMessage");         // 0
      roomEvent.add(Integer.toHexString(iComFlagAES)); // 1
      roomEvent.add(ScolMessage.addQuotes("getRoom")); // 2
      // Sends the name as requested, not the AppId-prefixed RoomName.
      roomEvent.add(ScolMessage.addQuotes(name));  // 3
      roomEvent.add("NIL"); // 4
      this.formatMessage(roomEvent, 3, null);

      List<String> connectEvent = new ArrayList<String>();
      connectEvent.add("srvMessage");         // 0
      connectEvent.add(Integer.toHexString(iComFlagAES)); // 1
      connectEvent.add(ScolMessage.addQuotes("addUser")); // 2
      // Slots 3 and 4 are placeholders that are overwritten for each member below before every
      // send; formatMessage also replaces them with ciphertext, which is why they are set again on
      // each pass.
      connectEvent.add("NIL");
      connectEvent.add("NIL");
/*      Send client info to the new client  */
      CliHandler handler;
      // Works on a snapshot, so members who join or leave during the loop are not sent; the new
      // client is skipped because it already received its own data.
      Object[] htab = this.CurrentRoom.handlers.toArray();
      for (i = 0; i < htab.length; ++i) {
	      synchronized (this.CurrentRoom.handlers) {
          handler = (CliHandler) htab[i];
          if (handler != this){
            connectEvent.set(3, ScolMessage.addQuotes(handler.getCID()));
            connectEvent.set(4, ScolMessage.addQuotes(handler.getCLogin()));
            this.formatMessage(connectEvent, 3, null);
/*            Send client items to the new client  */
            int j;
            for (j = 0; j < handler.CliItemList.size(); j++) {
              CliItem item = handler.CliItemList.get(j);
              if (item != null) {
                List<String> formatedRep = new ArrayList<String>();
                formatedRep.add("usrMessage");
                formatedRep.add(Integer.toHexString(iComFlagAES));
                formatedRep.add(ScolMessage.addQuotes(handler.getCID()));
                formatedRep.add(ScolMessage.addQuotes("getCliItem")); 
                formatedRep.add(ScolMessage.addQuotes(item.getName()));
                formatedRep.add(item.getValue());
                this.formatMessage(formatedRep, 4, null);
              }
            }
          }
		    }
	    }
    }
  }
  
  /**
   * Exact, case-sensitive match over a snapshot of RoomList. The last match wins if names repeat,
   * and the result is null when no room has the name.
   */
  public Room getRoomByName(String name) {
    Room ret = null;
    Object[] aroom = this.RoomList.toArray();
    for (int i = 0; i < aroom.length; ++i) {
      Room elem = (Room)aroom[i];
      if (elem.RoomName.compareTo(name) == 0) {
        ret = elem;
      }
    }
    return ret;
  }

  /**
   * Lookup and insert run under the RoomList lock, so the check and the add happen as one step for
   * other addRoom callers, and two threads asking for the same name get the same Room.
   */
  public Room addRoom(String name) {
    synchronized (RoomList) {
      Room item = getRoomByName(name);
      if (item == null) {
        item = new Room(name);
        this.RoomList.add(item);
      }
      return item;
    }
  }

/*  scol subclass */
  public class CliItem {
    /**
     * Name and value pair stored per client; the value starts as an empty string, not null.
     */
    private String itemName;
    private String itemValue;
    public CliItem(String name) {  
      this.itemName = name;
    	this.itemValue = "";
    }
    public void setValue(String value) {
      this.itemValue = value;
    }
    public String getValue() {
	    return this.itemValue;
    }
    public String getName() {
	    return this.itemName;
    }
  }

  /**
   * Linear scan in which the last match wins; SetCliItem keeps names unique, so there is at most
   * one match. Returns null when the name is absent.
   */
  public CliItem GetCliItem(String name) {
    CliItem ret = null;
    for (int i = 0; i < this.CliItemList.size(); ++i) {
      CliItem elem = this.CliItemList.get(i);
      if (elem.getName().compareTo(name) == 0){
        ret = elem;
      }
    }
    return ret;
  }
  
  /**
   * Updates an existing item in place or appends a new one, so items keep their first-insertion
   * order, and that is the order in which setRoom and getCliAllItems send them.
   */
  public void SetCliItem(String name, String value) {
    CliItem item = GetCliItem(name);
    if (item == null){
      item = new CliItem(name);
      this.CliItemList.add(item);
	  }
    item.setValue(value);
  }
  
  /**
   * Splits only the parameter at mpos, measured after the quotes are removed and after
   * formatMessage has encrypted it. The argument at mpos+1 is repeated unchanged in every chunk.
   */
  private void sendMessage(PrintWriter cli, List<String> scolParams, int mpos) {
    String clrParam = ScolMessage.subQuotes(scolParams.get(mpos));

/*  Spliting for big messages  */
	  if (clrParam.length() >= this.iMaxMessageSize) {
/*    The parts are flagged in a copy: the caller hands the same list on to each recipient */
      scolParams = new ArrayList<String>(scolParams);
      // If the flag cannot be parsed, the chunks carry only the Multi or MultiEnd bit, which drops
      // any encryption bit the receiver would need.
      int flag =  iComFlagDefault;
      try {
        flag = Integer.decode(new StringBuilder("0x").append(scolParams.get(1)).toString());
      } catch (Exception e) {
        ScolServer.logger.warning(new StringBuilder("Error flag : ").append(e.getMessage()).toString());
      }
		  int pos = 0;
		  int size = clrParam.length();
		  while(pos < size) {
        // With 40000 chars, the first two frames carry 16384 chars each with Multi set and the
        // third carries the last 7232 with MultiEnd. A payload of exactly 16384 chars becomes one
        // frame flagged MultiEnd.
        if (pos + iMaxMessageSize >= size) {
/*        Send last part */	    
	        scolParams.set(1, Integer.toHexString(flag | this.iComFlagMultiEnd));
	        scolParams.set(mpos, ScolMessage.addQuotes(clrParam));
        }
        else {
/*        Send current part */	    
	        scolParams.set(1, Integer.toHexString(flag | this.iComFlagMulti));
	        scolParams.set(mpos, ScolMessage.addQuotes(clrParam.substring(0, this.iMaxMessageSize)));
          clrParam = clrParam.substring(this.iMaxMessageSize);
        }
/*      Send part */
        pos+= iMaxMessageSize;
        cli.print(ScolMessage.FormatScolMessage(scolParams));
        cli.flush();
      }
    } else {
      cli.print(ScolMessage.FormatScolMessage(scolParams));
      cli.flush();
    }
  }

  /**
   * Unquotes the parameters at mpos and mpos+1, encrypts each non-NIL one for each recipient,
   * quotes the results and writes them back into the caller's list. The list must have at least
   * mpos+2 entries. Broadcasts and private sends leave the room only outside Default; in every
   * other case the message returns only to this client.
   */
  public void formatMessage(List<String> scolParams, int mpos, CliHandler toCli) {
    int flag =  iComFlagDefault;
    // A NIL flag leaves flag at 0, so the payload is sent as plain text.
    if (!ScolMessage.isNil(scolParams.get(1))) {
      try {
        flag = Integer.decode(new StringBuilder("0x").append(scolParams.get(1)).toString());
      } catch (Exception e) {
        ScolServer.logger.warning(new StringBuilder("Error flag : ").append(e.getMessage()).toString());
      }
    }
    String clrParam = ScolMessage.subQuotes(scolParams.get(mpos));
    String clrArg = ScolMessage.subQuotes(scolParams.get(mpos+1));
    
    if(   (((flag & this.iComFlagBroad) != 0)
       || ((flag & this.iComFlagBroadOthers) != 0))
       && (this.CurrentRoom.RoomName != "Default")){
      CliHandler handler;
      Object[] htab = this.CurrentRoom.handlers.toArray();
      for (int i = 0; i < htab.length; ++i) {
	      synchronized (this.CurrentRoom.handlers) {
          handler = (CliHandler) htab[i];
          // && binds tighter than ||, so a Broad bit includes the sender even if BroadOthers is
          // also set; for example, 0x84 reaches every member.
          if (((flag & iComFlagBroad) != 0)
             || ((flag & iComFlagBroadOthers) != 0) && (handler != this)) {
            String clrHandleParam = clrParam;
            String clrHandleArg = clrArg;
            // Each member gets ciphertext made with that member's own key, so the frame content
            // differs for each recipient.
            if ((flag & iComFlagAES) != 0) {
              try {
                if (!ScolMessage.isNil(clrParam))
                  clrHandleParam = handler.cliSecurity.AES.crypt(clrParam);
                if (!ScolMessage.isNil(clrArg))
                  clrHandleArg = handler.cliSecurity.AES.crypt(clrArg);
              } catch (Exception e) {
                ScolServer.logger.warning(new StringBuilder("Error message AES crypt : ").append(e.getMessage()).toString());
                // A failed encryption skips only this member; the loop goes on with the rest of
                // the room.
                continue;
              }
            } else if ((flag & iComFlagRSA)  != 0) {
              try {
                if (!ScolMessage.isNil(clrParam))
                  clrHandleParam = handler.cliSecurity.RSA.cryptPub(clrParam, handler.rsaCliPublicKey);
                if (!ScolMessage.isNil(clrArg))
                  clrHandleArg = handler.cliSecurity.RSA.cryptPub(clrArg, handler.rsaCliPublicKey);
              } catch (Exception e) {
                ScolServer.logger.warning(new StringBuilder("Error message RSA crypt : ").append(e.getMessage()).toString());
                continue;
              }
            }
            // clrParam and clrArg stay plain, while the shared list is overwritten for each
            // member, so each send carries only that member's ciphertext.
            scolParams.set(mpos, ScolMessage.addQuotes(clrHandleParam));
            scolParams.set(mpos+1, ScolMessage.addQuotes(clrHandleArg));
            this.sendMessage(handler.out, scolParams, mpos);
          }
		    }
	    }
    }
    else if( ((flag & iComFlagPrivate) != 0)
           && (toCli != null)
           && (this.CurrentRoom.RoomName != "Default") ){
      if ((flag & iComFlagAES) != 0) {
        try {
          if (!ScolMessage.isNil(clrParam))
            clrParam = toCli.cliSecurity.AES.crypt(clrParam);
          if (!ScolMessage.isNil(clrArg))
            clrArg = toCli.cliSecurity.AES.crypt(clrArg);
        } catch (Exception e) {
          ScolServer.logger.warning(new StringBuilder("Error message AES crypt : ").append(e.getMessage()).toString());
          // For a private target, a failed encryption drops the message entirely.
          return;
        }
      } else if ((flag & iComFlagRSA)  != 0) {
        try {
          if (!ScolMessage.isNil(clrParam))
            clrParam = toCli.cliSecurity.RSA.cryptPub(clrParam, toCli.rsaCliPublicKey);
          if (!ScolMessage.isNil(clrArg))
            clrArg = toCli.cliSecurity.RSA.cryptPub(clrArg, toCli.rsaCliPublicKey);
        } catch (Exception e) {
          ScolServer.logger.warning(new StringBuilder("Error message RSA crypt : ").append(e.getMessage()).toString());
          return;
        }
      }
      scolParams.set(mpos, ScolMessage.addQuotes(clrParam));
      scolParams.set(mpos+1, ScolMessage.addQuotes(clrArg));
      // Writes to the target's stream, not this client's, so the sender gets no copy.
      this.sendMessage(toCli.out, scolParams, mpos);
    }
    else {
      if ((flag & iComFlagAES) != 0) {
        try {
          if (!ScolMessage.isNil(clrParam))
            clrParam = this.cliSecurity.AES.crypt(clrParam);
          if (!ScolMessage.isNil(clrArg))
            clrArg = this.cliSecurity.AES.crypt(clrArg);
        } catch (Exception e) {
          ScolServer.logger.warning(new StringBuilder("Error message AES crypt : ").append(e.getMessage()).toString());
          return;
        }
      } else if ((flag & iComFlagRSA)  != 0) {
        try {
          if (!ScolMessage.isNil(clrParam))
            clrParam = this.cliSecurity.RSA.cryptPub(clrParam, this.rsaCliPublicKey);
          if (!ScolMessage.isNil(clrArg))
            clrArg = this.cliSecurity.RSA.cryptPub(clrArg, this.rsaCliPublicKey);
        } catch (Exception e) {
          ScolServer.logger.warning(new StringBuilder("Error message RSA crypt : ").append(e.getMessage()).toString());
          return;
        }
      }
      scolParams.set(mpos, ScolMessage.addQuotes(clrParam));
      scolParams.set(mpos+1, ScolMessage.addQuotes(clrArg));
      // This path also covers Broad or Private flags used in the Default room; the reply still
      // returns to the sender only.
      this.sendMessage(this.out, scolParams, mpos);
    }
  }
  
  /**
   * Handles one decoded "message" frame. Parameter 2 is a target client id, 3 the quoted
   * instruction, 4 the payload and 5 the argument. The payload and argument are decrypted with
   * this handler's AES key or RSA private key. Returns false when decryption fails and true
   * otherwise.
   */
  public boolean stdMessage(List<String> scolParams, int flag) {
    String clrParam = ScolMessage.subQuotes(scolParams.get(4));
    String clrArg = ScolMessage.subQuotes(scolParams.get(5));
    CliHandler toCli = null;

    if ((flag & iComFlagAES) != 0) {
      try {
        if (!ScolMessage.isNil(clrParam))
          clrParam = this.cliSecurity.AES.decrypt(clrParam);
        if (!ScolMessage.isNil(clrArg))
          clrArg = this.cliSecurity.AES.decrypt(clrArg);
      } catch (Exception e) {
	      ScolServer.logger.warning(new StringBuilder("Error message AES decrypt : ").append(e.getMessage()).toString());
        return false;
      }
     } else if ((flag & iComFlagRSA)  != 0) {
      try {
        if (!ScolMessage.isNil(clrParam))
          clrParam = this.cliSecurity.RSA.decrypt(clrParam);
        if (!ScolMessage.isNil(clrArg))
          clrArg = this.cliSecurity.RSA.decrypt(clrArg);
      } catch (Exception e) {
	      ScolServer.logger.warning(new StringBuilder("Error message RSA decrypt : ").append(e.getMessage()).toString());
        return false;
      }
    }
    // The target is looked up only in the current room; when it is not found, toCli stays null and
    // replies fall back to this client.
    if ((flag & iComFlagPrivate) != 0) {
      toCli = this.getCliById(ScolMessage.subQuotes(scolParams.get(2)));
    }
/*        scol reserved instruction */

/*  setCliSecure <rsaPubKey> <AppId>  */
    if (scolParams.get(3).matches("^\"setCliSecure\"$")) {
      // The client's RSA public key is stored as received, after any decryption above, and every
      // later RSA reply to this client uses it.
      this.rsaCliPublicKey = clrParam;
      try {
        if (!ScolMessage.isNil(clrArg)){
          // AppId must be set before setRoom will place the client in a named room.
          this.AppId = this.cliSecurity.RSA.decrypt(clrArg);
	        ScolServer.logger.info(new StringBuilder("AppID : ").append(this.AppId).toString());
        }
      } catch (Exception e) {
	      ScolServer.logger.warning(new StringBuilder("Error AppID RSA decrypt : ").append(e.getMessage()).toString());
        return false;
      }

      List<String> formatedRep = new ArrayList<String>();
      formatedRep.add("srvMessage");
      // The reply has only the RSA bit, so formatMessage ignores toCli and sends this handler's
      // AES key, encrypted with the key just stored, back to this client.
      formatedRep.add(Integer.toHexString(iComFlagRSA));
      formatedRep.add(ScolMessage.addQuotes("setCryptoAES")); 
      formatedRep.add(ScolMessage.addQuotes(this.cliSecurity.AES.getKey()));
      formatedRep.add("NIL"); 
      this.formatMessage(formatedRep, 3, toCli);
    } else if (scolParams.get(3).matches("^\"setLogin\"$")) {
/*  setLogin <Login> <Arg> : set a free login and broadcast it  */
      CliItem item = this.GetCliItem("Login");
      // The constructor always creates Login, so this guard normally passes.
      if (item != null){
        // If "Bob" belongs to another client, this client becomes "Bob_1"; its own current login
        // never counts as taken.
        String newlogin = getNewLogin(clrParam);
        this.SetCliItem("Login", newlogin);
        List<String> formatedRep = new ArrayList<String>();
        formatedRep.add("usrMessage");
        // Keeps the request's encryption bits and adds Broad, so every room member sees the change
        // encrypted the same way.
        formatedRep.add(Integer.toHexString(flag | iComFlagBroad));
        formatedRep.add(ScolMessage.addQuotes(this.getCID()));
        formatedRep.add(ScolMessage.addQuotes("loginChanged"));
        formatedRep.add(ScolMessage.addQuotes(newlogin));
        formatedRep.add(ScolMessage.addQuotes(clrArg));
        this.formatMessage(formatedRep, 4, toCli);
      }
    } else if (scolParams.get(3).matches("^\"kickUser\"$")) {
    /*  kickUser : vote to kick the private target client  */
      if ((toCli != null) && !toCli.CliKickList.contains(this)){
        // The vote is stored on the target and counted only in the target's own run loop, and only
        // when a Private flag resolved a target in this room.
        toCli.CliKickList.add(this);
      }
    } else if (scolParams.get(3).matches("^\"setRoom\"$")) {
/*  setRoom <roomname>  */
      setRoom(clrParam);
    } else if (scolParams.get(3).matches("^\"setRoomItem\"$")
              && (this.CurrentRoom.RoomName != "Default")) {
/*  setRoomItem <itemName> <itemValue>  */
      CurrentRoom.SetRoomItem(clrParam, clrArg);
      // Reads the item back after storing it so that the broadcast carries the stored value.
      Room.RoomItem item = CurrentRoom.GetRoomItem(clrParam);
      List<String> formatedRep = new ArrayList<String>();
      formatedRep.add("srvMessage");
      // Adds Broad so that every member, the sender included, receives the new room item.
      formatedRep.add(Integer.toHexString(flag | iComFlagBroad));
      formatedRep.add(ScolMessage.addQuotes("getRoomItem"));
      formatedRep.add(ScolMessage.addQuotes(clrParam));
      if (item != null)
        formatedRep.add(item.getValue());
      else
        formatedRep.add("NIL");
      this.formatMessage(formatedRep, 3, null);
    } else if (scolParams.get(3).matches("^\"getRoomItem\"$")
              && (this.CurrentRoom.RoomName != "Default")) {
/*  getRoomItem <itemName>  */
      Room.RoomItem item = CurrentRoom.GetRoomItem(clrParam);
      List<String> formatedRep = new ArrayList<String>();
      formatedRep.add("srvMessage");
      // Echoes the request's flag, so the reply is encrypted like the request and goes only to the
      // requester unless a Broad bit was set.
      formatedRep.add(Integer.toHexString(flag));
      formatedRep.add(ScolMessage.addQuotes("getRoomItem"));
      formatedRep.add(ScolMessage.addQuotes(clrParam));
      if (item != null)
        formatedRep.add(item.getValue());
      else
        formatedRep.add("NIL");
      this.formatMessage(formatedRep, 3, null);
    } else if (scolParams.get(3).matches("^\"setCliItem\"$")) {
/*  setCliItem <itemName> <itemValue>  */
      if ((clrParam.compareTo("Login") != 0) && (clrParam.compareTo("ClientId") != 0)) {
        // Login and ClientId are protected here; Login changes only through setLogin, which keeps
        // logins unique.
        this.SetCliItem(clrParam, clrArg);
        CliItem item = this.GetCliItem(clrParam);
        List<String> formatedRep = new ArrayList<String>();
        formatedRep.add("usrMessage");
        formatedRep.add(Integer.toHexString(flag | iComFlagBroad));
        formatedRep.add(ScolMessage.addQuotes(this.getCID()));
        formatedRep.add(ScolMessage.addQuotes("getCliItem")); 
        formatedRep.add(ScolMessage.addQuotes(clrParam));
        if (item != null)
          formatedRep.add(item.getValue());
        else
          formatedRep.add("NIL");
        this.formatMessage(formatedRep, 4, null);
      }
    } else if (scolParams.get(3).matches("^\"getCliItem\"$")) {
/*  getCliItem <itemname>  */
      CliItem item = this.GetCliItem(clrParam);
      List<String> formatedRep = new ArrayList<String>();
      formatedRep.add("usrMessage");
      formatedRep.add(Integer.toHexString(flag));
      formatedRep.add(ScolMessage.addQuotes(this.getCID()));
      // Echoes the instruction exactly as received, quotes included.
      formatedRep.add(scolParams.get(3));
      formatedRep.add(ScolMessage.addQuotes(clrParam));
      if (item != null)
        formatedRep.add(item.getValue());
      else
        formatedRep.add("NIL");
      // Only this client's own items are returned; with a private target the reply goes to that
      // target instead of the requester.
      this.formatMessage(formatedRep, 4, toCli);
    } else if (scolParams.get(3).matches("^\"getCliAllItems\"$")) {
/*  getCliAllItems <CliID>  */
      CliHandler itemcli = this.getCliById(ScolMessage.subQuotes(scolParams.get(2)));
      if (itemcli != null) {
        for (int i = 0; i < itemcli.CliItemList.size(); i++) {
          CliItem item = itemcli.CliItemList.get(i);
          if (item != null) {
            List<String> formatedRep = new ArrayList<String>();
            formatedRep.add("usrMessage");
            formatedRep.add(Integer.toHexString(flag));
            formatedRep.add(ScolMessage.addQuotes(itemcli.getCID()));
            formatedRep.add(ScolMessage.addQuotes("getCliItem")); 
            formatedRep.add(ScolMessage.addQuotes(item.getName()));
            formatedRep.add(ScolMessage.addQuotes(item.getValue()));
            // Uses the request's flag with no target, so the items go back to the requester unless
            // that flag has a Broad bit.
            this.formatMessage(formatedRep, 4, null);
          }
        }
      }
    } else {
/*  else user --> send all message        */
      if (this.CurrentRoom.RoomName != "Default") {
        // Relays any other instruction as a usrMessage, putting the sender's id where the target
        // id was; formatMessage re-encrypts the decrypted payload for each recipient. Nothing is
        // relayed from the Default room.
        List<String> formatedRep = new ArrayList<String>();
        formatedRep.add("usrMessage");
        formatedRep.add(Integer.toHexString(flag));
        formatedRep.add(ScolMessage.addQuotes(this.getCID()));
        formatedRep.add(scolParams.get(3));
        formatedRep.add(ScolMessage.addQuotes(clrParam));
        formatedRep.add(ScolMessage.addQuotes(clrArg));
        this.formatMessage(formatedRep, 4, toCli);
      }
    }		
    return true;
  }
  
  /**
   * Joins the Default room, sends the greeting and then reads frames until end of stream or a
   * kick. On exit it closes the connection, notifies the room and deletes the room once it is
   * empty.
   */
  @Override
  public void run() {
    // CurrentRoom must be set first, because formatMessage and the cleanup in finally both
    // dereference it.
    this.setRoom("Default");
/* Confirm Connection */
    synchronized(this.CurrentRoom.handlers) {
	    // The greeting sends the client id, the login and this handler's RSA public key
	    // unencrypted, which the client needs before it can send setCliSecure.
	    ScolServer.logger.info(new StringBuilder("New connection to client : ").append(this.getCID()).toString());
      List<String> connectEvent = new ArrayList<String>();
      connectEvent.add("connectedToServer");
      connectEvent.add(ScolMessage.addQuotes(this.getCID()));
      connectEvent.add(ScolMessage.addQuotes(this.getCLogin()));
      connectEvent.add(ScolMessage.addQuotes(this.cliSecurity.RSA.getPublicKey()));
      String response = ScolMessage.FormatScolMessage(connectEvent);
      
      out.print(response);
      out.flush();
    }
    try {
      int i, b, p1, p2, p3;
      String message;
      String sMultiPart = "";
      // Each frame is a two-byte little-endian length, then the body, then one trailing byte.
      while ((p1 = in.read()) != -1) {
//  Check hit kick list      
		    if ((this.CliKickList.size() >= iHitBeforeKick)) {
			    ScolServer.logger.info(new StringBuilder("Kicked : ").append(this.getCID()).toString());
			    break;
		    }
        p2 = in.read();
        if(p2 != -1) {
          // The length counts the trailing byte, hence the -1; for example, bytes 0x10 and 0x01
          // give 16 + 256 - 1 = 271 body chars.
          int scolsize = (p1 & 0xFF)  + ((p2 & 0xFF) << 8) - 1 ;

          // A length of 0 or 1 is logged and skipped, and the next bytes are read as a new header.
          if (scolsize > 0) {
            char cBuf[] = new char[scolsize];
            b = 0;
            // The loop stops at end of stream, leaving unread slots of cBuf as zero chars.
            for(i = 0; (i < scolsize) && (b != -1); ++i) {
              b = in.read();
              if (b == -1) {
                ScolServer.logger.warning(new StringBuilder("Message Error : message lenght waited : ").append(scolsize)
				                                         .append(" : reached : ").append(i).toString());
                in.mark(scolsize - i);
              }
              else
                cBuf[i] = (char) b;
            }
            // The trailing byte is read and discarded; only end of stream is reported.
            p3 = in.read();
            if (p3 == -1) {
            ScolServer.logger.warning(new StringBuilder("Message Error : bad scol end of message : ").append(p3).toString());
            }
            message = new String(cBuf);
            List<String> scolParams = ScolMessage.GetScolMessage(message);
            // Only frames whose first parameter is exactly "message" are decoded; any other frame
            // is relayed unchanged below.
            if (scolParams.get(0).matches("^message$")) {
              int flag =  iComFlagDefault;
              if (!ScolMessage.isNil(scolParams.get(1))) {
                try {
                  flag = Integer.decode(new StringBuilder("0x").append(scolParams.get(1)).toString());
                } catch (Exception e) {
                ScolServer.logger.warning(new StringBuilder("Error flag : ").append(e.getMessage()).toString());
                // A flag that cannot be parsed drops the whole frame.
                continue;
                }
              }
              if (((flag & this.iComFlagMulti) == 0) && ((flag & this.iComFlagMultiEnd) == 0)) {
               this.stdMessage(scolParams, flag);
              } else {
                // Chunks are joined still encrypted and decrypted once by stdMessage, so the
                // sender must split after encrypting and send the chunks in order. A single frame
                // carrying only MultiEnd works as a one-chunk message.
                sMultiPart = new StringBuilder(sMultiPart).append(ScolMessage.subQuotes(scolParams.get(4))).toString();
		            if ((flag & this.iComFlagMultiEnd) != 0){
                  scolParams.set(4, ScolMessage.addQuotes(sMultiPart));
                  this.stdMessage(scolParams, flag);
		              sMultiPart = "";
		            }
              }
            } else {
              // Other frames go verbatim to every member, the sender included, with no decryption;
              // in Default they are dropped.
              if (this.CurrentRoom.RoomName != "Default") {
                String response = ScolMessage.FormatScolMessage(scolParams);
                CliHandler handler;
                Object[] htab = this.CurrentRoom.handlers.toArray();
                for (i = 0; i < htab.length; ++i) {
	                synchronized (this.CurrentRoom.handlers) {
                    handler = (CliHandler) htab[i];
                    handler.out.print(response);
                    handler.out.flush();
		              }
	              }
              }
            }
          }
          else {
            ScolServer.logger.warning(new StringBuilder("Message Error : bad scol size : ").append(scolsize)
                                                     .append(" header ").append(p1).append(" ").append(p2).toString());
          }
        }
        else {
          ScolServer.logger.warning(new StringBuilder("Message Error : bad scol header : ").append(p1).append(" ").append(p2).toString());
        }
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } finally {
      // Closes the streams and the socket, then removes the socket from the server's socket list.
      try {
        in.close();
        out.close();
        socket.close();
        ServiceScolServer.lSocket.remove(socket);
      } catch (IOException ioe) {
        ScolServer.logger.severe(new StringBuilder("Error io : ").append(ioe.getMessage()).toString());
      } finally {
        // Runs even if closing failed, so this handler always leaves its room.
        synchronized(this.CurrentRoom.handlers) {
          this.CurrentRoom.handlers.remove(this);
            if (this.CurrentRoom.RoomName != "Default") {
              List<String> connectEvent = new ArrayList<String>();
              connectEvent.add("srvMessage");
              // The notice is written directly without formatMessage, so it goes out unencrypted
              // to the remaining members.
              connectEvent.add(Integer.toHexString(iComFlagDefault));
              connectEvent.add(ScolMessage.addQuotes("delUser"));
              connectEvent.add(ScolMessage.addQuotes(this.getCID()));
              connectEvent.add("NIL");
              String response = ScolMessage.FormatScolMessage(connectEvent);
              CliHandler handler;
              Object[] htab = this.CurrentRoom.handlers.toArray();
              for (int i = 0; i < htab.length; ++i) {
	              synchronized (this.CurrentRoom.handlers) {
                  handler = (CliHandler) htab[i];
                  handler.out.print(response);
                  handler.out.flush();
		            }
	            }
            }
          ScolServer.logger.info(new StringBuilder("Delete connection : ").append(this.getCID()).toString());
          // Any room that becomes empty is removed, Default included; a later addRoom recreates
          // it.
          if (this.CurrentRoom.handlers.size() < 1) {
            ScolServer.logger.info(new StringBuilder("Delete room : ").append(this.CurrentRoom.RoomName).toString());
            this.RoomList.remove(this.CurrentRoom);
          }
        }
      }
    }
  }
}
