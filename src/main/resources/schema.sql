-- The PostgreSQL schema of the session rows and the tenant parameters; safe to apply again.

-- Live sessions: ids and CSRF tokens are stored encoded (kd.bos.encrypt.Encrypters).
CREATE TABLE IF NOT EXISTS T_BAS_SESSIONS (
    fid            varchar(512) NOT NULL PRIMARY KEY,
    facccompanyid  varchar(64),
    fapi3rdappid   varchar(255),
    fapi3rdappnum  varchar(255),
    fbizpartnerid  bigint,
    fclient        varchar(64),
    fcreatetime    timestamp,
    fexpiredtime   timestamp,
    fkdcsrftoken   varchar(255),
    flanguage      varchar(32),
    floginip       varchar(255),
    floginorg      bigint,
    flogintime     timestamp,
    fmodifytime    timestamp,
    fmodifierid    bigint,
    forgid         bigint,
    fuid           bigint,
    fuserid        bigint,
    fusername      varchar(255),
    fuseropenid    varchar(255),
    fusertype      varchar(64),
    fyzjappid      varchar(255),
    fyzjappticket  varchar(512)
);
CREATE INDEX IF NOT EXISTS idx_bas_sessions_user ON T_BAS_SESSIONS (fuserid, fexpiredtime);

-- Past and present logins; a row without a logout time is a session still online.
CREATE TABLE IF NOT EXISTS t_bas_session_history (
    fid            bigint NOT NULL PRIMARY KEY,
    fsessionid     varchar(512) NOT NULL,
    facccompanyid  varchar(64),
    fapi3rdappid   varchar(255),
    fapi3rdappnum  varchar(255),
    fbizpartnerid  bigint,
    fclient        varchar(64),
    fcreatetime    timestamp,
    fexpiredtime   timestamp,
    fkdcsrftoken   varchar(255),
    flanguage      varchar(32),
    floginip       varchar(255),
    floginorg      bigint,
    flogintime     timestamp,
    fmodifytime    timestamp,
    fmodifierid    bigint,
    forgid         bigint,
    fuserid        bigint,
    fusername      varchar(255),
    fuseropenid    varchar(255),
    fusertype      varchar(64),
    fyzjappid      varchar(255),
    fyzjappticket  varchar(512),
    flogouttime    timestamp
);

-- Default parameters of a tenant's account, by key (e.g. cosmic_initial_version_3).
CREATE TABLE IF NOT EXISTS T_BAS_DEFAULT_PARAMS (
    fid            bigint NOT NULL PRIMARY KEY,
    fparam_key     varchar(255)
);

-- The database cache (kd.bos.cache.database): values of a session, and values of no session;
-- ExpireClearService deletes the rows whose expiry time has passed.
CREATE TABLE IF NOT EXISTS t_cache_sessionable (
    fsessionid     varchar(512) NOT NULL,
    fkey           varchar(255) NOT NULL,
    fvalue         text,
    fexpiretime    timestamp NOT NULL,
    PRIMARY KEY (fsessionid, fkey)
);
CREATE TABLE IF NOT EXISTS t_cache_sessionless (
    fkey           varchar(255) NOT NULL PRIMARY KEY,
    fvalue         text,
    fexpiretime    timestamp NOT NULL
);
