CREATE TABLE IF NOT EXISTS goods (
    goods_id BIGINT PRIMARY KEY,
    code VARCHAR(64) NOT NULL,
    name VARCHAR(128),
    price DECIMAL(12, 2),
    shop_id VARCHAR(32),
    creator VARCHAR(64),
    createDate DATETIME,
    modifier VARCHAR(64),
    updateDate DATETIME
);
