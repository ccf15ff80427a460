/*
 * Lets client code check whether a journal key is present, asking ClientProgress.get() on every
 * call.
 */
package me.welbevik.unbound.api.client.journal;

import me.welbevik.unbound.client.ClientProgress;

/**
 * Проверка ключей журнала на клиенте.
 */
public final class ClientJournal {
    private ClientJournal() {}

    public static boolean has(String key) {
        return ClientProgress.get().has(key);
    }
}
