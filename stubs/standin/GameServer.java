// Stand-in for the game's login and map server (not part of the client): it speaks the client's
// wire format on this machine and answers the start path (1504, 5005, 1077, 1051, 1080, 1003),
// chat lines (2000-2029), the bag and friends (1009, 1019 pushes; using an item, 1009/4) and the
// mails (1500/12, 13), the role's stats (1039/1), the units of the map (1001/1 pushes), talking
// to an NPC (2027/1), the team (1023/1, 2, 3) and the tasks (1403/6) from world.properties and
// from what the requests carry. Requests it has no answer for get none.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import core.util.OutPacket;

public class GameServer implements Runnable {
    private final Properties world = new Properties();
    private final ServerSocket socket;
    private final List<String> log = new ArrayList<String>();

    public GameServer(int port, String dataFile) throws IOException {
        InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), "UTF-8");
        world.load(in);
        in.close();
        socket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "stand-in server");
        thread.setDaemon(true);
        thread.start();
    }

    /** Every request received so far, as "opcode [values]". */
    public synchronized List<String> requests() {
        return new ArrayList<String>(log);
    }

    public void close() throws IOException {
        socket.close();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread session = new Thread(new Runnable() {
                    public void run() {
                        serve(client);
                    }
                }, "stand-in session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(frame));
                int opcode = body.readUnsignedShort();
                List<Object> values = new ArrayList<Object>();
                while (body.available() > 0) {
                    values.add(readValue(body));
                }
                synchronized (this) {
                    log.add(opcode + " " + values);
                }
                System.out.println("stand-in server: " + opcode + " " + values);
                for (OutPacket reply : answer(opcode, values)) {
                    out.write(reply.toBytes());
                }
                out.flush();
            }
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
        case OutPacket.TAG_BYTE:
            return Byte.valueOf(in.readByte());
        case OutPacket.TAG_SHORT:
            return Short.valueOf(in.readShort());
        case OutPacket.TAG_INT:
            return Integer.valueOf(in.readInt());
        case OutPacket.TAG_STRING:
            return in.readUTF();
        default:
            throw new IOException("unknown value tag " + tag);
        }
    }

    private synchronized List<OutPacket> answer(int opcode, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        OutPacket p = new OutPacket(opcode);
        switch (opcode) {
        case 1504:
            p.writeByte(0);
            p.writeString("欢迎");
            break;
        case 5005:
            accountRequest(p, v);
            break;
        case 1077: {
            String account = (String) v.get(3);
            if (!checkPassword(account, (String) v.get(4))) {
                p.writeByte(1);
                p.writeString("账号或密码错误");
                break;
            }
            p.writeByte(0);
            p.writeByte(0);
            List<String[]> servers = records("server.");
            p.writeByte(servers.size());
            for (String[] s : servers) {
                p.writeString(s[0]);
                p.writeString(s[1]);
                p.writeInt(Integer.parseInt(s[2]));
                p.writeInt(Integer.parseInt(s[3]));
            }
            break;
        }
        case 1051:
            if (!checkPassword((String) v.get(0), (String) v.get(1))) {
                p.writeByte(1);
                p.writeString("账号或密码错误");
                break;
            }
            world.setProperty("session.account", (String) v.get(0));
            roleList(p);
            break;
        case 1080:
            return roleRequest(p, v);
        case 1009:
            if (bagAction(replies, v)) {
                return replies;
            }
            if (((Short) v.get(0)).intValue() != 4 || !useItem(((Integer) v.get(1)).intValue())) {
                return replies;
            }
            replies.add(bag());
            return replies;
        case 1039:
            if (((Byte) v.get(0)).intValue() != 1) {
                return replies;
            }
            stats(p);
            break;
        case 1023:
            if (!team(p, v)) {
                return replies;
            }
            break;
        case 1403:
            if (!(v.get(0) instanceof Byte) || ((Byte) v.get(0)).intValue() != 6) {
                return replies;
            }
            tasks(p, ((Byte) v.get(3)).intValue());
            break;
        case 2027:
            if (!talk(p, v)) {
                return replies;
            }
            break;
        case 1067:
            shopMenu(p, ((Byte) v.get(0)).intValue(), ((Integer) v.get(1)).intValue(), ((Integer) v.get(2)).intValue());
            break;
        case 1033:
            if (honourShop(p, v)) {
                break;
            }
            if (((Byte) v.get(1)).intValue() != 7) {
                return replies;
            }
            goods(p, ((Integer) v.get(0)).intValue(), ((Byte) v.get(4)).intValue());
            break;
        case 1100:
            if (shopAction(replies, v)) {
                return replies;
            }
            if (((Byte) v.get(0)).intValue() != 1 || !buy(((Integer) v.get(2)).intValue(), ((Short) v.get(3)).intValue())) {
                return replies;
            }
            replies.add(bag());
            return replies;
        case 1032:
            if (!itemInfo(p, v)) {
                return replies;
            }
            break;
        case 1085:
            warehouse(p, ((Byte) v.get(0)).intValue());
            break;
        case 1084:
            return forge(p, v);
        case 1500: {
            int subop = ((Byte) v.get(0)).intValue();
            if (subop == 12) {
                mailPage(p, ((Byte) v.get(1)).intValue(), ((Byte) v.get(2)).intValue());
            } else if (subop != 13 || !readMail(p, ((Integer) v.get(1)).intValue())) {
                return replies;
            }
            break;
        }
        default:
            List<OutPacket> pet = opcode == 1130 || opcode == 1128 || opcode == 1103 || opcode == 1134 || opcode == 1506 ? petRequest(opcode, v) : replies;
            if (!pet.isEmpty()) {
                return pet;
            }
            List<OutPacket> paid = opcode == 1010 || opcode == 1511 || opcode == 1534 || opcode == 1069 ? recharge(p, opcode, v) : replies;
            if (!paid.isEmpty()) {
                return paid;
            }
            if (opcode == 2029 && v.get(0) instanceof Byte && ((Byte) v.get(0)).intValue() == 1) {
                p.writeByte(1); // the fight begins
                p.writeInt(((Integer) v.get(1)).intValue());
                break;
            }
            if (opcode < 2000 || opcode > 2029 || v.isEmpty() || !(v.get(0) instanceof String)) {
                return replies; // not a chat line, e.g. a fight request 2029 {Byte 1, Int id}
            }
            // a chat line {text, target, sender} goes back on its channel as {text, sender, target}
            p.writeString((String) v.get(0));
            p.writeString((String) v.get(2));
            p.writeString((String) v.get(1));
        }
        replies.add(p);
        return replies;
    }

    private void accountRequest(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        p.writeByte(subop);
        if (subop == 0 || subop == 1) {
            String account = (String) v.get(1);
            boolean known = world.getProperty("account." + account) != null;
            if (subop == 0 ? known : !checkPassword(account, (String) v.get(2))) {
                p.writeByte(1);
                p.writeString(subop == 0 ? "账号已存在" : "账号或密码错误");
                return;
            }
            world.setProperty("account." + account, (String) v.get(subop == 0 ? 2 : 3));
            p.writeByte(0);
            p.writeString(subop == 0 ? "注册成功" : "密码已修改");
        } else {
            p.writeByte(1);
            p.writeString("暂不支持");
        }
    }

    private List<OutPacket> roleRequest(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Short) v.get(0)).intValue();
        String account = world.getProperty("session.account");
        p.writeShort(subop);
        replies.add(p);
        if (subop == 4) {
            p.writeString("无名");
            p.writeString("少侠");
        } else if (subop == 2) {
            String name = (String) v.get(1);
            if (account == null || name.trim().length() == 0) {
                p.writeByte(1);
                p.writeString("无法创建角色");
                return replies;
            }
            int id = Integer.parseInt(world.getProperty("nextRoleId"));
            world.setProperty("nextRoleId", String.valueOf(id + 1));
            int row = records("role." + account + ".").size() + 1;
            world.setProperty("role." + account + "." + row, id + "|" + name + "|5860000|1|"
                    + (((Byte) v.get(3)).intValue() + 1) + "|0");
            p.writeByte(0);
            p.writeString("创建成功");
            OutPacket list = new OutPacket(1051);
            roleList(list);
            replies.add(list);
        } else if (subop == 0) {
            String[] role = findRole(account, ((Integer) v.get(1)).intValue());
            p.writeByte(role == null ? 1 : 0);
            if (role != null) {
                world.setProperty("session.role", role[0]);
                replies.add(mapEntry(role));
                replies.addAll(units());
                replies.add(bag());
                replies.add(equipment());
                replies.add(pets());
                OutPacket stats = new OutPacket(1039);
                stats(stats);
                replies.add(stats);
                replies.add(friends());
            }
        }
        return replies;
    }

    private void roleList(OutPacket p) {
        List<String[]> roles = records("role." + world.getProperty("session.account") + ".");
        p.writeByte(0);
        p.writeByte(roles.size());
        for (String[] r : roles) {
            p.writeInt(Integer.parseInt(r[0]));
            p.writeString(r[1]);
            p.writeInt(Integer.parseInt(r[2]));
            p.writeByte(Integer.parseInt(r[3]));
            p.writeByte(Integer.parseInt(r[4]));
            p.writeByte(Integer.parseInt(r[5]));
        }
    }

    private OutPacket mapEntry(String[] role) {
        int rows = Integer.parseInt(world.getProperty("map.rows"));
        int width = world.getProperty("map.row.0").length();
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        for (int y = 0; y < rows; y++) {
            String row = world.getProperty("map.row." + y);
            for (int x = 0; x < width; x++) {
                cells.write(row.charAt(x) == '#' ? 1 : 0);
            }
        }
        OutPacket p = new OutPacket(1001);
        p.writeByte(0);
        p.writeInt(Integer.parseInt(world.getProperty("map.id")));
        p.writeString(world.getProperty("map.name"));
        p.writeInt(Integer.parseInt(world.getProperty("map.flags")));
        p.writeShort(width);
        p.writeShort(rows);
        p.writeBytes(cells.toByteArray());
        p.writeInt(Integer.parseInt(role[0]));
        p.writeString(role[1]);
        p.writeShort(Integer.parseInt(world.getProperty("map.startX")));
        p.writeShort(Integer.parseInt(world.getProperty("map.startY")));
        int level = Integer.parseInt(role[3]);
        p.writeByte(level);
        p.writeInt(100 + level * 20);
        p.writeInt(100 + level * 20);
        p.writeInt(50 + level * 10);
        p.writeInt(50 + level * 10);
        p.writeInt(role.length > 6 ? Integer.parseInt(role[6]) : 0);
        return p;
    }

    /** The NPCs, other players and enemies of the map, pushed after it: 1001 {Byte 1, Byte kind, Int id, Str name, Short x, Short y, Byte level, Str label} each. */
    private List<OutPacket> units() {
        List<OutPacket> pushes = new ArrayList<OutPacket>();
        for (String[] u : records("unit.")) {
            OutPacket p = new OutPacket(1001);
            p.writeByte(1);
            p.writeByte(Integer.parseInt(u[0]));
            p.writeInt(Integer.parseInt(u[1]));
            p.writeString(u[2]);
            p.writeShort(Integer.parseInt(u[3]));
            p.writeShort(Integer.parseInt(u[4]));
            p.writeByte(Integer.parseInt(u[5]));
            p.writeString(u.length > 6 ? u[6] : "");
            pushes.add(p);
        }
        return pushes;
    }

    /**
     * Team requests (1023 {Short 1} create, {Short 2, Int roleId} invite, accepted at once; {Short 3}
     * leave): {Short sub-op, Byte count, (Str name, Int id, Int maxHp, Int hp, Byte sect, Short level,
     * Int mp, Int maxMp)*}, the leader first.
     */
    private boolean team(OutPacket p, List<Object> v) {
        int subop = ((Short) v.get(0)).intValue();
        String team = world.getProperty("session.team", "");
        if (subop == 1 && team.isEmpty()) {
            team = world.getProperty("session.role");
        } else if (subop == 2 && !team.isEmpty() && findUnit(String.valueOf(v.get(1))) != null) {
            team += "|" + v.get(1);
        } else if (subop == 3) {
            team = "";
        } else {
            return false;
        }
        world.setProperty("session.team", team);
        String[] ids = team.isEmpty() ? new String[0] : team.split("\\|");
        p.writeShort(subop);
        p.writeByte(ids.length);
        for (String id : ids) {
            String[] role = findRole(world.getProperty("session.account"), Integer.parseInt(id));
            String name = role != null ? role[1] : null;
            int level = role != null ? Integer.parseInt(role[3]) : 0;
            int sect = role != null ? Integer.parseInt(role[5]) : 0;
            String[] unit = findUnit(id);
            if (unit != null) {
                name = unit[2];
                level = Integer.parseInt(unit[5]);
            }
            p.writeString(name);
            p.writeInt(Integer.parseInt(id));
            p.writeInt(100 + level * 20);
            p.writeInt(100 + level * 20);
            p.writeByte(sect);
            p.writeShort(level);
            p.writeInt(50 + level * 10);
            p.writeInt(50 + level * 10);
        }
        return true;
    }

    /** The tasks of a category (1403/6 {Byte 6, Byte page, Byte size, Byte category}), all on one page: {Byte 6, Byte category, Short total, Byte count, (Int id, Str name, Short level, Byte colour, Byte state, Int map, Byte x, Byte y, Int target)*}. */
    private void tasks(OutPacket p, int category) {
        List<String[]> tasks = new ArrayList<String[]>();
        for (String[] t : records("task.")) {
            if (Integer.parseInt(t[0]) == category) {
                tasks.add(t);
            }
        }
        p.writeByte(6);
        p.writeByte(category);
        p.writeShort(tasks.size());
        p.writeByte(tasks.size());
        for (String[] t : tasks) {
            p.writeInt(Integer.parseInt(t[1]));
            p.writeString(t[2]);
            p.writeShort(Integer.parseInt(t[3]));
            p.writeByte(Integer.parseInt(t[4]));
            p.writeByte(Integer.parseInt(t[5]));
            p.writeInt(Integer.parseInt(t[6]));
            p.writeByte(Integer.parseInt(t[7]));
            p.writeByte(Integer.parseInt(t[8]));
            p.writeInt(Integer.parseInt(t[9]));
        }
    }

    private String[] findUnit(String id) {
        for (String[] u : records("unit.")) {
            if (u[1].equals(id)) {
                return u;
            }
        }
        return null;
    }

    /** Talking to an NPC (2027 {Byte 1, Int npcId}): {Byte 1, Int npcId, Str its words}. */
    private boolean talk(OutPacket p, List<Object> v) {
        if (!(v.get(0) instanceof Byte) || ((Byte) v.get(0)).intValue() != 1) {
            return false;
        }
        int id = ((Integer) v.get(1)).intValue();
        for (String[] u : records("unit.")) {
            if (Integer.parseInt(u[1]) == id && u.length > 7) {
                p.writeByte(1);
                p.writeInt(id);
                p.writeString(u[7]);
                return true;
            }
        }
        return false;
    }

    /** The role's stats (1039/1): {Byte 1, Byte count, (Byte key, Int value)*} from stats.ROLE=key:value|... */
    private void stats(OutPacket p) {
        String[] stats = world.getProperty("stats." + world.getProperty("session.role"), "").split("\\|");
        p.writeByte(1);
        p.writeByte(stats.length);
        for (String stat : stats) {
            String[] kv = stat.split(":");
            p.writeByte(Integer.parseInt(kv[0]));
            p.writeInt(Integer.parseInt(kv[1]));
        }
    }

    /** A mail without attachment: {Byte 14, Int id, Int item 0, Byte 0, Int 0, Short 0, Str "", Str time, Str expiry, Str "sender_title", Byte 0}. */
    private boolean readMail(OutPacket p, int id) {
        for (String[] m : records("mail.")) {
            if (Integer.parseInt(m[0]) == id) {
                p.writeByte(14);
                p.writeInt(id);
                p.writeInt(0);
                p.writeByte(0);
                p.writeInt(0);
                p.writeShort(0);
                p.writeString("");
                p.writeString(m[3]);
                p.writeString(m[4]);
                p.writeString(m[1] + "_" + m[2]);
                p.writeByte(0);
                return true;
            }
        }
        return false;
    }

    /** One of the item is used up (1009/4): its count drops and the last one leaves the bag. */
    private boolean useItem(int id) {
        List<String[]> items = records("item.");
        for (int i = 0; i < items.size(); i++) {
            String[] item = items.get(i);
            if (Integer.parseInt(item[0]) == id) {
                item[3] = String.valueOf(Integer.parseInt(item[3]) - 1);
                if (item[3].equals("0")) {
                    items.remove(i);
                    world.remove("item." + (items.size() + 1));
                }
                for (int n = 0; n < items.size(); n++) {
                    world.setProperty("item." + (n + 1), String.join("|", items.get(n)));
                }
                return true;
            }
        }
        return false;
    }

    /** The friend list, pushed on entering the map: {Byte 0, Byte count, (Int id, Str name, Byte online, Int level)*}. */
    private OutPacket friends() {
        List<String[]> friends = records("friend.");
        OutPacket p = new OutPacket(1019);
        p.writeByte(0);
        p.writeByte(friends.size());
        for (String[] f : friends) {
            p.writeInt(Integer.parseInt(f[0]));
            p.writeString(f[1]);
            p.writeByte(Integer.parseInt(f[2]));
            p.writeInt(Integer.parseInt(f[3]));
        }
        return p;
    }

    /** The bag, pushed on entering the map: {Byte 0, Short capacity, Byte count, (Int id, Int template, Str name, Short count, Short stack, Byte list, Int flags)*}. */
    private OutPacket bag() {
        List<String[]> items = records("item.");
        OutPacket p = new OutPacket(1009);
        p.writeByte(0);
        p.writeShort(Integer.parseInt(world.getProperty("bag.capacity")));
        p.writeByte(items.size());
        for (String[] item : items) {
            p.writeInt(Integer.parseInt(item[0]));
            p.writeInt(Integer.parseInt(item[1]));
            p.writeString(item[2]);
            p.writeShort(Integer.parseInt(item[3]));
            p.writeShort(Integer.parseInt(item[4]));
            p.writeByte(Integer.parseInt(item[5]));
            p.writeInt(Integer.parseInt(item[6]));
        }
        return p;
    }

    /** The worn gear, pushed on entering the map: {Byte 1, Byte count, (Int template, Byte slot, Str maker, Byte level, Int id, Short status, Str name)*}. */
    private OutPacket equipment() {
        List<String[]> worn = records("equip.");
        OutPacket p = new OutPacket(1009);
        p.writeByte(1);
        p.writeByte(worn.size());
        for (String[] e : worn) {
            p.writeInt(Integer.parseInt(e[1]));
            p.writeByte(Integer.parseInt(e[3]));
            p.writeString(e[4]);
            p.writeByte(Integer.parseInt(e[5]));
            p.writeInt(Integer.parseInt(e[0]));
            p.writeShort(Integer.parseInt(e[6]));
            p.writeString(e[2]);
        }
        return p;
    }

    /** The pets, pushed on entering the map: 1130 {Byte 0, Byte count, (Int id, Int template, Str name, Byte n, (Byte key, Int value)*n)*}. */
    private OutPacket pets() {
        List<String[]> pets = records("pet.");
        OutPacket p = new OutPacket(1130);
        p.writeByte(0);
        p.writeByte(pets.size());
        for (String[] pet : pets) {
            p.writeInt(Integer.parseInt(pet[0]));
            p.writeInt(Integer.parseInt(pet[1]));
            p.writeString(pet[2]);
            String[] stats = pet[3].split(",");
            p.writeByte(stats.length);
            for (String stat : stats) {
                String[] kv = stat.split(":");
                p.writeByte(Integer.parseInt(kv[0]));
                p.writeInt(Integer.parseInt(kv[1]));
            }
        }
        return p;
    }

    /**
     * The shop menu (windows 340-343): 1067/0 {Byte 0, Int level, Str title, Byte count, (Int entry id, Str name)*}
     * from shopmenu.N=menu value|entry id|name[|window|value], 1067/2 {Byte 2, Int level, Str title}, and 1067/1 (an
     * entry chosen) {Byte 1, Short window, Int value}: the window the entry names (7 and the entry id by default).
     */
    private void shopMenu(OutPacket p, int subop, int level, int value) {
        p.writeByte(subop);
        if (subop == 1) {
            for (String[] e : records("shopmenu.")) {
                if (Integer.parseInt(e[1]) == value) {
                    p.writeShort(e.length > 3 ? Integer.parseInt(e[3]) : 7);
                    p.writeInt(e.length > 3 ? Integer.parseInt(e[4]) : value);
                }
            }
            return;
        }
        p.writeInt(level);
        p.writeString(world.getProperty("shopmenu.title." + value, world.getProperty("shopmenu.title")));
        if (subop != 0) {
            return;
        }
        List<String[]> entries = new ArrayList<String[]>();
        for (String[] e : records("shopmenu.")) {
            if (Integer.parseInt(e[0]) == value) {
                entries.add(e);
            }
        }
        p.writeByte(entries.size());
        for (String[] e : entries) {
            p.writeInt(Integer.parseInt(e[1]));
            p.writeString(e[2]);
        }
    }

    /**
     * A shop's goods (1033/7; kind 0, from a shop window of value 0, asks for the silver shop 0 of whichever NPC):
     * {Byte 7, Int shop, Int count, Int page, Int total, Byte kind, Byte currency 0 silver |
     * 1 crystal | 2 stone, (Int template, Int price, Str name, Byte kind, Short stack, Short level, Int id)*, Str shop name}
     * from goods.N=shop|template|price|name|kind|stack|level|id; one page holds them all.
     */
    private void goods(OutPacket p, int shop, int kind) {
        List<String[]> goods = new ArrayList<String[]>();
        for (String[] g : records("goods.")) {
            if (Integer.parseInt(g[0]) == (kind == 0 ? 0 : shop)) {
                goods.add(g);
            }
        }
        p.writeByte(7);
        p.writeInt(shop);
        p.writeInt(goods.size());
        p.writeInt(0);
        p.writeInt(goods.size());
        p.writeByte(kind);
        p.writeByte(kind == 0 ? 0 : shop / 1000 % 2 != 0 ? 1 : 2);
        for (String[] g : goods) {
            p.writeInt(Integer.parseInt(g[1]));
            p.writeInt(Integer.parseInt(g[2]));
            p.writeString(g[3]);
            p.writeByte(Integer.parseInt(g[4]));
            p.writeShort(Integer.parseInt(g[5]));
            p.writeShort(Integer.parseInt(g[6]));
            p.writeInt(Integer.parseInt(g[7]));
        }
        p.writeString(world.getProperty("shopmenu.title"));
    }

    /** Buying (1100 action 1, value = the goods id, extra = how many) puts the goods in the bag as a new item. */
    private boolean buy(int goodsId, int count) {
        for (String[] g : records("goods.")) {
            if (Integer.parseInt(g[7]) == goodsId) {
                int n = records("item.").size() + 1;
                int id = Integer.parseInt(world.getProperty("nextItemId"));
                world.setProperty("nextItemId", String.valueOf(id + 1));
                world.setProperty("item." + n, id + "|" + g[1] + "|" + g[3] + "|" + count + "|" + g[5] + "|0|0");
                return true;
            }
        }
        return false;
    }

    /**
     * An item's details (1032 {Byte 2, Int id}), of a bag item or a worn piece: {Byte 2, Int template, Short icon 0,
     * Str lines joined by "_"}, the first line following the name (the count), then the count or level and maker,
     * then itemtext.TEMPLATE.
     */
    private boolean itemInfo(OutPacket p, List<Object> v) {
        if (!(v.get(0) instanceof Byte) || ((Byte) v.get(0)).intValue() != 2) {
            return false;
        }
        String id = String.valueOf(v.get(1));
        String lines = null;
        String template = null;
        for (String[] item : records("item.")) {
            if (item[0].equals(id)) {
                template = item[1];
                lines = "x" + item[3] + "_数量：" + item[3] + "/" + item[4];
            }
        }
        for (String[] e : records("equip.")) {
            if (e[0].equals(id)) {
                template = e[1];
                lines = "_等级：" + e[5] + "_制造者：" + e[4];
            }
        }
        if (template == null) {
            return false;
        }
        p.writeByte(2);
        p.writeInt(Integer.parseInt(template));
        p.writeShort(0);
        p.writeString(lines + "_" + world.getProperty("itemtext." + template, ""));
        return true;
    }

    /**
     * The bag's actions on an item of the bag (1009 {Short sub-op, Int id, ..}), each answered with the bag push:
     * 7 split {Int n} off as a new stack, 8 merge {Int dropped id} into it up to its stack size, 10 discard,
     * 76 unseal (flag 32 off), 129 activate (flag 256 off), 47 / 29 store in the warehouse (then 1085/2 too);
     * 9 合成 answers the recipe from craft.TEMPLATE=target|target name|rate,.. as
     * {Short 70, Int id, Str name, Short icon, Short held, Int target, Str target name, Short icon, Byte max base, Int rate*},
     * 71 {Byte base, Short n} makes n of the target from base*n of the item, then {Short 71, Short held}.
     */
    private boolean bagAction(List<OutPacket> replies, List<Object> v) {
        int subop = ((Short) v.get(0)).intValue();
        List<String[]> items = records("item.");
        String[] item = null;
        for (String[] i : items) {
            if (i[0].equals(String.valueOf(v.get(1)))) {
                item = i;
            }
        }
        if (item == null || subop == 4) {
            return false;
        }
        int count = Integer.parseInt(item[3]);
        int flags = Integer.parseInt(item[6]);
        String[] recipe = world.getProperty("craft." + item[1], "").split("\\|");
        if (subop == 7 && ((Integer) v.get(2)).intValue() < count) {
            int n = ((Integer) v.get(2)).intValue();
            item[3] = String.valueOf(count - n);
            items.add(new String[] {newItemId(), item[1], item[2], String.valueOf(n), item[4], item[5], item[6]});
        } else if (subop == 8) {
            for (String[] other : items) {
                if (other != item && other[0].equals(String.valueOf(v.get(2))) && other[1].equals(item[1])) {
                    int moved = Math.min(Integer.parseInt(other[3]), Integer.parseInt(item[4]) - count);
                    item[3] = String.valueOf(count + moved);
                    other[3] = String.valueOf(Integer.parseInt(other[3]) - moved);
                }
            }
        } else if (subop == 10 || subop == 47 || subop == 29) {
            if (subop != 10) {
                world.setProperty("stored." + (records("stored.").size() + 1), String.join("|", item));
            }
            item[3] = "0";
        } else if (subop == 76 || subop == 129) {
            item[6] = String.valueOf(flags & ~(subop == 76 ? 32 : 256));
        } else if (subop == 9 && recipe.length == 3) {
            String[] rates = recipe[2].split(",");
            OutPacket p = new OutPacket(1009);
            p.writeShort(70);
            p.writeInt(Integer.parseInt(item[0]));
            p.writeString(item[2]);
            p.writeShort(0);
            p.writeShort(count);
            p.writeInt(Integer.parseInt(recipe[0]));
            p.writeString(recipe[1]);
            p.writeShort(0);
            p.writeByte(rates.length + 1);
            for (String rate : rates) {
                p.writeInt(Integer.parseInt(rate));
            }
            replies.add(p);
            return true;
        } else if (subop == 71 && recipe.length == 3) {
            int used = ((Byte) v.get(2)).intValue() * ((Short) v.get(3)).intValue();
            if (used > count) {
                return false;
            }
            item[3] = String.valueOf(count - used);
            items.add(new String[] {newItemId(), recipe[0], recipe[1], String.valueOf(v.get(3)), item[4], item[5], "0"});
        } else {
            return false;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i)[3].equals("0")) {
                items.remove(i);
            }
        }
        for (int n = 1; world.remove("item." + n) != null; n++) {
        }
        for (int n = 0; n < items.size(); n++) {
            world.setProperty("item." + (n + 1), String.join("|", items.get(n)));
        }
        replies.add(bag());
        if (subop == 71) {
            OutPacket p = new OutPacket(1009);
            p.writeShort(71);
            p.writeShort(count - Integer.parseInt(item[3]) > 0 ? Integer.parseInt(item[3]) : 0);
            replies.add(p);
        } else if (subop == 47 || subop == 29) {
            OutPacket p = new OutPacket(1085);
            warehouse(p, 2);
            replies.add(p);
        }
        return true;
    }

    /**
     * The forge (1084) from forge.N=category|recipe|template|silver|name|level|icon|gender|material template:name:needed;..|text:
     * {Byte 0, Int category, Short value, Short page, Byte size} a page {Byte 0, Int category, Short total, Byte count,
     * (Int recipe, Int template, Int silver, Str "", Str name, Int level, Int 0, Int 0, Int icon, Int gender)*};
     * {Byte 1 | 4, Int recipe} its text {Byte 1, Int recipe, Str text} / as an item's details {Byte 4, Int template,
     * Short 0, Str lines}; {Byte 2, Int recipe} what it takes {Byte 2, Int recipe, Int silver, Byte n, (Str name,
     * Short needed, Short held)*}; {Byte 3, Int recipe} forging: the materials and silver go, the item comes (the bag
     * push, the stats, then {Byte 3, Byte 0, Str text}), or {Byte 3, Byte 1, Str text} when something is short.
     */
    private List<OutPacket> forge(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Byte) v.get(0)).intValue();
        int id = ((Integer) v.get(1)).intValue();
        p.writeByte(subop);
        if (subop == 0) {
            List<String[]> recipes = new ArrayList<String[]>();
            for (String[] r : records("forge.")) {
                if (Integer.parseInt(r[0]) == id) {
                    recipes.add(r);
                }
            }
            p.writeInt(id);
            p.writeShort(recipes.size());
            p.writeByte(recipes.size());
            for (String[] r : recipes) {
                p.writeInt(Integer.parseInt(r[1]));
                p.writeInt(Integer.parseInt(r[2]));
                p.writeInt(Integer.parseInt(r[3]));
                p.writeString("");
                p.writeString(r[4]);
                p.writeInt(Integer.parseInt(r[5]));
                p.writeInt(0);
                p.writeInt(0);
                p.writeInt(Integer.parseInt(r[6]));
                p.writeInt(Integer.parseInt(r[7]));
            }
            replies.add(p);
            return replies;
        }
        String[] recipe = null;
        for (String[] r : records("forge.")) {
            if (Integer.parseInt(r[1]) == id) {
                recipe = r;
            }
        }
        if (recipe == null) {
            return replies;
        }
        String[] materials = recipe[8].split(";");
        boolean enough = roleStat(50) >= Integer.parseInt(recipe[3]);
        List<String[]> items = records("item.");
        if (subop == 1) {
            p.writeInt(id);
            p.writeString(recipe[9]);
        } else if (subop == 4) {
            p.writeInt(Integer.parseInt(recipe[2]));
            p.writeShort(0);
            p.writeString(recipe[4] + "_等级需要：" + recipe[5] + "_" + recipe[9]);
        } else if (subop == 2) {
            p.writeInt(id);
            p.writeInt(Integer.parseInt(recipe[3]));
            p.writeByte(materials.length);
            for (String m : materials) {
                String[] f = m.split(":");
                p.writeString(f[1]);
                p.writeShort(Integer.parseInt(f[2]));
                p.writeShort(held(items, f[0]));
            }
        } else if (subop == 3) {
            for (String m : materials) {
                String[] f = m.split(":");
                enough &= held(items, f[0]) >= Integer.parseInt(f[2]);
            }
            if (enough) {
                for (String m : materials) {
                    String[] f = m.split(":");
                    int needed = Integer.parseInt(f[2]);
                    for (String[] item : items) {
                        int used = item[1].equals(f[0]) ? Math.min(needed, Integer.parseInt(item[3])) : 0;
                        item[3] = String.valueOf(Integer.parseInt(item[3]) - used);
                        needed -= used;
                    }
                }
                items.removeIf(item -> item[3].equals("0"));
                items.add(new String[] {newItemId(), recipe[2], recipe[4], "1", "1", "0", "0"});
                for (int n = 1; world.remove("item." + n) != null; n++) {
                }
                for (int n = 0; n < items.size(); n++) {
                    world.setProperty("item." + (n + 1), String.join("|", items.get(n)));
                }
                setRoleStat(50, roleStat(50) - Integer.parseInt(recipe[3]));
                replies.add(bag());
                OutPacket stats = new OutPacket(1039);
                stats(stats);
                replies.add(stats);
            }
            p.writeByte(enough ? 0 : 1);
            p.writeString(enough ? "打造成功：" + recipe[4] : "材料或银两不足");
        } else {
            return replies;
        }
        replies.add(p);
        return replies;
    }

    /**
     * Payments, none of which is ever made here (recharged.ACCOUNT, the account's paid total, stays 0): 1010 {Short 283 |
     * 284, Int 0} the notes rechargenotes.283/284, {Short 103 | 104, Int 0} the record and total; 1511 {Byte card, Int
     * amount, Str account, Str password, ..} {Byte 1, Str not paid}; 1534 {Byte n} {Byte n, Byte 1, Str text} unless
     * gift.n's paid total is reached; 1069 the rewards reward.N=id|name|paid total needed|text: {Byte 0, Int page,
     * Int size} a page (state 1 only when the total is reached), {Byte 2, Int id} its text, {Byte 1, Int id} 领取:
     * {Byte 3, Int id, Byte state}.
     */
    private List<OutPacket> recharge(OutPacket p, int opcode, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int paid = Integer.parseInt(world.getProperty("recharged." + world.getProperty("session.account"), "0"));
        if (opcode == 1010) {
            int command = v.get(0) instanceof Short ? ((Short) v.get(0)).intValue() : -1;
            if (command != 283 && command != 284 && command != 103 && command != 104) {
                return replies;
            }
            p.writeShort(command);
            p.writeString(command == 103 ? "充值记录：无" : command == 104 ? "充值总额：" + paid + "元"
                    : world.getProperty("rechargenotes." + command));
        } else if (opcode == 1511) {
            p.writeByte(1);
            p.writeString(v.get(1) + "元充值未到账（测试服不受理充值）");
        } else if (opcode == 1534) {
            int n = ((Byte) v.get(0)).intValue();
            p.writeByte(n);
            p.writeByte(1);
            p.writeString(paid >= Integer.parseInt(world.getProperty("gift." + n)) ? "请到累计礼包领取" : "没有可领取的奖励");
        } else {
            int subop = ((Byte) v.get(0)).intValue();
            List<String[]> rewards = records("reward.");
            p.writeByte(subop == 1 ? 3 : subop);
            if (subop == 0) {
                p.writeString(world.getProperty("reward.title"));
                p.writeByte(rewards.size());
                p.writeByte(rewards.size());
                for (String[] r : rewards) {
                    p.writeInt(Integer.parseInt(r[0]));
                    p.writeString(r[1]);
                    p.writeByte(paid >= Integer.parseInt(r[2]) ? 1 : 0);
                    p.writeString("");
                }
            } else {
                for (String[] r : rewards) {
                    if (r[0].equals(String.valueOf(v.get(1)))) {
                        p.writeInt(Integer.parseInt(r[0]));
                        if (subop == 2) {
                            p.writeString(r[3]);
                        } else {
                            p.writeByte(paid >= Integer.parseInt(r[2]) ? 2 : 0);
                        }
                    }
                }
            }
        }
        replies.add(p);
        return replies;
    }

    /** How many of a template the bag holds. */
    private static int held(List<String[]> items, String template) {
        int n = 0;
        for (String[] item : items) {
            n += item[1].equals(template) ? Integer.parseInt(item[3]) : 0;
        }
        return n;
    }

    private String newItemId() {
        int id = Integer.parseInt(world.getProperty("nextItemId"));
        world.setProperty("nextItemId", String.valueOf(id + 1));
        return String.valueOf(id);
    }

    /**
     * The warehouse (1085/2): {Byte 2, Short free places} of warehouse.capacity less the stored.N stacks;
     * 随身修炼 (1085/1): {Byte 1, Str text}, open from training.level on.
     */
    private void warehouse(OutPacket p, int subop) {
        p.writeByte(subop);
        if (subop == 2) {
            p.writeShort(Integer.parseInt(world.getProperty("warehouse.capacity")) - records("stored.").size());
            return;
        }
        String[] role = findRole(world.getProperty("session.account"), Integer.parseInt(world.getProperty("session.role")));
        int level = Integer.parseInt(world.getProperty("training.level"));
        p.writeString(Integer.parseInt(role[3]) < level ? "随身修炼需要" + level + "级" : "随身修炼开始");
    }

    /**
     * The pet windows' requests on pet.N records: 1130 {Byte 10, Int id, Byte 1/0} 出战/待命 (one pet fights),
     * {Byte 15, Int id, Str name}, {Byte 1, Int id} release, {Byte 3, Int id, Int npc} 寄存 (into storedpet.N), {Byte 48, Int id, Byte} walk (key 12), {Byte 11, Int id,
     * Byte row} pill upgrade (key 63 + 1, key 62 the row's kind), {Byte 9 | 16, Int id} pill refine (key 64 - 1000) /
     * 顿悟 (key 73 - 1), 1128 {Int id, Short 2, Short points ×5} (keys 32-36 up, 37 down): each answered with the
     * 1130/0 push; 1130/12 the pill choices from pill.N=kind|name|min,max ×6; 1103 {Byte 10|11, Int id} the skills
     * from petskill.TEMPLATE=skill id:name:icon:slot:level,..; 1134/1 a pet's stats; 1506/6 the preview ranges,
     * 1506/3 essence (the pet becomes the item essence.item), 1506/4-5 refine/fusion: the main pet's six aptitudes
     * (keys 47-57) rise to the better of the two, its level falls to 1, the second pet goes.
     */
    private List<OutPacket> petRequest(int opcode, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        OutPacket p = new OutPacket(opcode);
        int subop = opcode == 1128 ? 1128 : v.get(0) instanceof Byte ? ((Byte) v.get(0)).intValue() : -1;
        if (subop < 0 || v.size() < 2 || !(v.get(opcode == 1128 ? 0 : 1) instanceof Integer)) {
            return replies;
        }
        int id = ((Integer) v.get(opcode == 1128 ? 0 : 1)).intValue();
        List<String[]> pets = records("pet.");
        String[] pet = null;
        for (String[] each : pets) {
            if (Integer.parseInt(each[0]) == id) {
                pet = each;
            }
        }
        if (pet == null) {
            return replies;
        }
        if (opcode == 1103 && (subop == 10 || subop == 11)) {
            String[] skills = world.getProperty("petskill." + pet[1], "").split(",");
            p.writeByte(subop);
            p.writeInt(id);
            p.writeByte(skills.length);
            for (String skill : skills) {
                String[] f = skill.split(":");
                p.writeInt(Integer.parseInt(f[0]));
                p.writeString(f[1]);
                p.writeInt(Integer.parseInt(f[2]));
                p.writeByte(Integer.parseInt(f[3]));
                p.writeByte(Integer.parseInt(f[4]));
            }
            replies.add(p);
            return replies;
        }
        if (opcode == 1134 && subop == 1) {
            p.writeByte(1);
            p.writeInt(id);
            petStats(p, pet);
            replies.add(p);
            return replies;
        }
        if (opcode == 1130 && subop == 12) {
            p.writeByte(12);
            p.writeInt(id);
            for (int row = 1; row <= 3; row++) {
                String[] choice = world.getProperty("pill." + row, "0|").split("\\|");
                String[] ranges = choice.length > 2 ? choice[2].split(",") : new String[0];
                p.writeInt(Integer.parseInt(choice[0]));
                p.writeString(choice.length > 1 ? choice[1] : "");
                for (int i = 0; i < 12; i++) {
                    p.writeInt(i < ranges.length ? Integer.parseInt(ranges[i]) : 0);
                }
            }
            replies.add(p);
            return replies;
        }
        String[] other = null;
        if (opcode == 1506) {
            for (String[] each : pets) {
                if (v.size() > 2 && each[0].equals(String.valueOf(v.get(2)))) {
                    other = each;
                }
            }
            if (subop == 6 && other != null) {
                p.writeByte(6);
                for (int key : new int[] {49, 47, 55, 53, 51, 57}) {
                    p.writeInt(petStat(pet, key));
                    p.writeInt(Math.max(petStat(pet, key), petStat(other, key)));
                }
                replies.add(p);
                return replies;
            }
            if (subop == 3) {
                pets.remove(pet);
                String[] essence = world.getProperty("essence.item").split("\\|");
                int n = records("item.").size() + 1;
                world.setProperty("item." + n, newItemId() + "|" + essence[0] + "|" + essence[1] + "|1|1|0|0");
                replies.add(bag());
            } else if ((subop == 4 || subop == 5) && other != null) {
                for (int key = 47; key <= 57; key += 2) {
                    setPetStat(pet, key, Math.max(petStat(pet, key), petStat(other, key)));
                }
                setPetStat(pet, 7, 1);
                pets.remove(other);
            } else {
                return replies;
            }
            p.writeByte(subop);
            p.writeInt(id);
            p.writeString(subop == 3 ? pet[2] + "炼化成了" + world.getProperty("essence.item").split("\\|")[1] : "炼化成功：" + pet[2]);
            if (subop == 3) {
                p.writeByte(0);
            } else {
                petStats(p, pet);
            }
            replies.add(p);
        } else if (subop == 10) {
            for (String[] each : pets) {
                setPetStat(each, 11, each == pet ? ((Byte) v.get(2)).intValue() : 0);
            }
        } else if (subop == 15) {
            pet[2] = (String) v.get(2);
        } else if (subop == 1 || subop == 3) {
            if (subop == 3) {
                world.setProperty("storedpet." + (records("storedpet.").size() + 1), String.join("|", pet));
            }
            pets.remove(pet);
        } else if (subop == 48) {
            setPetStat(pet, 12, ((Byte) v.get(2)).intValue());
        } else if (subop == 11) {
            setPetStat(pet, 63, petStat(pet, 63) + 1);
            setPetStat(pet, 62, Integer.parseInt(world.getProperty("pill." + (((Byte) v.get(2)).intValue() + 1)).split("\\|")[0]));
        } else if (subop == 9 || subop == 16) {
            setPetStat(pet, subop == 9 ? 64 : 73, petStat(pet, subop == 9 ? 64 : 73) - (subop == 9 ? 1000 : 1));
        } else if (subop == 1128) {
            int total = 0;
            for (int i = 0; i < 5; i++) {
                int points = ((Short) v.get(2 + i)).intValue();
                setPetStat(pet, 32 + i, petStat(pet, 32 + i) + points);
                total += points;
            }
            setPetStat(pet, 37, petStat(pet, 37) - total);
        } else {
            return replies;
        }
        for (int n = 1; world.remove("pet." + n) != null; n++) {
        }
        for (int n = 0; n < pets.size(); n++) {
            world.setProperty("pet." + (n + 1), String.join("|", pets.get(n)));
        }
        replies.add(pets());
        return replies;
    }

    /** A pet's stats as {Byte n, (Byte key, Int value)*}. */
    private static void petStats(OutPacket p, String[] pet) {
        String[] stats = pet[3].split(",");
        p.writeByte(stats.length);
        for (String stat : stats) {
            String[] kv = stat.split(":");
            p.writeByte(Integer.parseInt(kv[0]));
            p.writeInt(Integer.parseInt(kv[1]));
        }
    }

    private static int petStat(String[] pet, int key) {
        for (String stat : pet[3].split(",")) {
            if (stat.startsWith(key + ":")) {
                return Integer.parseInt(stat.substring(stat.indexOf(':') + 1));
            }
        }
        return 0;
    }

    private static void setPetStat(String[] pet, int key, int value) {
        String stats = ("," + pet[3] + ",").replaceFirst("," + key + ":-?[0-9]+,", ",");
        pet[3] = (stats + key + ":" + value).substring(1);
    }

    /**
     * The honour shop (402): 1033 {Int shop, Byte 8, Short page, Short size, Byte kind} a page of honour.N=shop|goods
     * id|template|price|name|level|flags|stack|icon|gender|bound|text as {Byte 8, Int shop, Short total, Short count,
     * rows of 12}; {Int shop, Byte 9 | 11, Int template} the text {Byte 9, Int template, Str text}.
     */
    private boolean honourShop(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(1)).intValue();
        List<String[]> goods = new ArrayList<String[]>();
        for (String[] g : records("honour.")) {
            if (g[0].equals(String.valueOf(v.get(0)))) {
                goods.add(g);
            }
        }
        if (subop == 8) {
            p.writeByte(8);
            p.writeInt(((Integer) v.get(0)).intValue());
            p.writeShort(goods.size());
            p.writeShort(goods.size());
            for (String[] g : goods) {
                for (int i = 1; i < 11; i++) {
                    if (i == 4) {
                        p.writeString(g[i]);
                    } else {
                        p.writeInt(Integer.parseInt(g[i]));
                    }
                }
                p.writeString("");
                p.writeInt(0);
            }
            return true;
        }
        for (String[] g : goods) {
            if ((subop == 9 || subop == 11) && g[2].equals(String.valueOf(v.get(2)))) {
                p.writeByte(9);
                p.writeInt(Integer.parseInt(g[2]));
                p.writeString(g[11]);
                return true;
            }
        }
        return false;
    }

    /**
     * Buying honour goods (1100 {Byte 1, Int npc, Int template, Short n}) with 斗胜值 (stat 81), and selling (1100
     * {Byte 2, Int npc, Int item id, Short n}) for silver (stat 50, the goods price of shop 0 or 1 each): the bag
     * push, the stats (1039/1), then 1033 {Byte 10} / {Byte 2}; nothing when the 斗胜值 or the items do not suffice.
     */
    private boolean shopAction(List<OutPacket> replies, List<Object> v) {
        int action = ((Byte) v.get(0)).intValue();
        int id = ((Integer) v.get(2)).intValue();
        int n = ((Short) v.get(3)).intValue();
        List<String[]> items = records("item.");
        if (action == 1) {
            for (String[] g : records("honour.")) {
                int cost = Integer.parseInt(g[3]) * n;
                if (Integer.parseInt(g[2]) == id && cost <= roleStat(81)) {
                    setRoleStat(81, roleStat(81) - cost);
                    world.setProperty("item." + (items.size() + 1), newItemId() + "|" + g[2] + "|" + g[4] + "|" + n + "|" + g[7] + "|0|0");
                    replies.add(bag());
                    OutPacket refresh = new OutPacket(1033);
                    refresh.writeByte(10);
                    replies.add(refresh);
                    break;
                }
            }
        } else if (action == 2) {
            for (int i = 0; i < items.size(); i++) {
                String[] item = items.get(i);
                if (Integer.parseInt(item[0]) == id && Integer.parseInt(item[3]) >= n) {
                    int price = 1;
                    for (String[] g : records("goods.")) {
                        if (g[0].equals("0") && g[1].equals(item[1])) {
                            price = Integer.parseInt(g[2]);
                        }
                    }
                    setRoleStat(50, roleStat(50) + price * n);
                    item[3] = String.valueOf(Integer.parseInt(item[3]) - n);
                    if (item[3].equals("0")) {
                        items.remove(i);
                        world.remove("item." + (items.size() + 1));
                    }
                    for (int k = 0; k < items.size(); k++) {
                        world.setProperty("item." + (k + 1), String.join("|", items.get(k)));
                    }
                    replies.add(bag());
                    OutPacket refresh = new OutPacket(1033);
                    refresh.writeByte(2);
                    replies.add(refresh);
                    break;
                }
            }
        }
        if (replies.isEmpty()) {
            return false;
        }
        OutPacket stats = new OutPacket(1039);
        stats(stats);
        replies.add(1, stats);
        return true;
    }

    private int roleStat(int key) {
        for (String stat : world.getProperty("stats." + world.getProperty("session.role"), "").split("\\|")) {
            if (stat.startsWith(key + ":")) {
                return Integer.parseInt(stat.substring(stat.indexOf(':') + 1));
            }
        }
        return 0;
    }

    private void setRoleStat(int key, int value) {
        String name = "stats." + world.getProperty("session.role");
        String stats = ("|" + world.getProperty(name, "") + "|").replaceFirst("\\|" + key + ":-?[0-9]+\\|", "|");
        world.setProperty(name, (stats + key + ":" + value).substring(1));
    }

    /** Mail list page {Byte 11, Short total, Byte count, (Int id, Str sender, Str title, Str time, Str expiry, Int flags)*}. */
    private void mailPage(OutPacket p, int page, int size) {
        List<String[]> mails = records("mail.");
        int from = Math.min(mails.size(), page * size);
        int to = Math.min(mails.size(), from + size);
        p.writeByte(11);
        p.writeShort(mails.size());
        p.writeByte(to - from);
        for (String[] m : mails.subList(from, to)) {
            p.writeInt(Integer.parseInt(m[0]));
            p.writeString(m[1]);
            p.writeString(m[2]);
            p.writeString(m[3]);
            p.writeString(m[4]);
            p.writeInt(Integer.parseInt(m[5]));
        }
    }

    private boolean checkPassword(String account, String password) {
        String known = world.getProperty("account." + account);
        return known != null && known.equals(password);
    }

    private String[] findRole(String account, int id) {
        for (String[] r : records("role." + account + ".")) {
            if (Integer.parseInt(r[0]) == id) {
                return r;
            }
        }
        return null;
    }

    /** The '|'-separated records stored under prefix1, prefix2, ... in order. */
    private List<String[]> records(String prefix) {
        List<String[]> list = new ArrayList<String[]>();
        for (int i = 1; world.getProperty(prefix + i) != null; i++) {
            list.add(world.getProperty(prefix + i).split("\\|"));
        }
        return list;
    }
}
