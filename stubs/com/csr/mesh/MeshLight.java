/*
 * Stand-in for the CSR mesh library, which can't be had here. Written from the app's own calls:
 * it holds only the members the app uses.
 */
package com.csr.mesh;

import java.util.ArrayList;
import java.util.List;

/**
 * One light of the mesh: its id, name and group membership. It logs what reaches it on standard
 * output and answers through the mesh.
 */
public class MeshLight {
    private final MeshNetwork mMesh;
    private final int mId;
    private final String mName;
    private final List<Integer> mGroups = new ArrayList<Integer>();

    MeshLight(MeshNetwork mesh, int id, String name) {
        mMesh = mesh;
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * A copy of the ids of the groups this light is in.
     */
    public List<Integer> getGroups() {
        return new ArrayList<Integer>(mGroups);
    }

    /**
     * Takes a new group membership in place of the old one, and answers.
     */
    public void setGroups(List<Integer> groups) {
        mGroups.clear();
        mGroups.addAll(groups);
        log("groups " + mGroups);
        mMesh.answerGroups(mId);
    }

    public void setAttention(boolean enabled) {
        log("attention " + (enabled ? "on" : "off"));
    }

    /**
     * A frame sent to a group this light is in (or to all): answered with the light's id as two
     * bytes, high first, followed by the frame it took.
     */
    void receive(int groupId, byte[] data, boolean acknowledged) {
        log("data to group " + groupId + (acknowledged ? " acknowledged" : "") + ": " + toHex(data));
        byte[] answer = new byte[data.length + 2];
        answer[0] = (byte) (mId >> 8);
        answer[1] = (byte) mId;
        System.arraycopy(data, 0, answer, 2, data.length);
        mMesh.answerData(mId, answer);
    }

    private void log(String message) {
        System.out.println("mesh light " + mId + " (" + mName + "): " + message);
    }

    private static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
