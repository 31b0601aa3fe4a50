/*
 * Stand-in for the CSR mesh library, which can't be had here. Written from the app's own calls:
 * it holds only the members the app uses.
 */
package com.csr.mesh;

/**
 * Sends data frames over the mesh.
 */
public class DataModelApi {
    /**
     * Sends a frame to the lights in a group (0: all lights). Each of them logs it and answers;
     * the answers go to the MeshNetwork listener.
     */
    public static void sendData(int groupId, byte[] data, boolean acknowledged) {
        MeshNetwork.get().send(groupId, data, acknowledged);
    }
}
