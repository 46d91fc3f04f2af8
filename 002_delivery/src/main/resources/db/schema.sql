-- The delivery store under the jdbc profile; applied at each start, so every statement may run again.
CREATE TABLE IF NOT EXISTS message (
    message_id TEXT PRIMARY KEY,
    content TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS message_signatures (
    message_id TEXT NOT NULL,
    signature TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS user_message (
    message_id TEXT NOT NULL,
    user_id TEXT NOT NULL,
    instance_id TEXT NOT NULL,
    UNIQUE (message_id, user_id, instance_id)
);
