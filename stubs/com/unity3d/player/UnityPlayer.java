// Stand-in for Unity's engine, which no registry serves: it delivers nothing to a scene, but
// prints each message on standard output, one line a message, as the named object would get it.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage gameObject=" + gameObject + " method=" + method + " message=" + message);
    }
}
