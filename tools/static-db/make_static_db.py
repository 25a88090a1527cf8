#!/usr/bin/env python3
"""Builds src/main/assets/databases/terratime_static.db from the text files beside this script.

  cities.tsv     one real city a line: name, country code, admin1 code (letters, or empty),
                 admin1 name, latitude, longitude, population (approximate), IANA zone
  countries.tsv  country code -> English country name
  zones.tsv      one line per IANA zone used by cities.tsv: zone id, representative city (one of
                 cities.tsv in that zone), its country code, standard UTC offset in hours, long
                 name, abbreviation, daylight-time long name and abbreviation (the same as the
                 standard ones for zones without daylight time)

The cities, coordinates, admin areas and zones are real, written from general geographic knowledge
(no download); populations are rounded, approximate figures used only to rank search results.
The same text files feed stubs/stubs/WebServicesStub.java, the local stand-in for the web services.

Tables, with the columns the app reads (StaticDatabase.kt, EditClockDialog.java):

  geo_timezone(_id, sTZCode, sCity, fLatitude, fLongitude, sName, sAbbrev, sDSTName, sDSTAbbrev,
               fOffset)                 _id counts from 0 in zones.tsv order
  geoname(_id, sCity, sLocator, fLatitude, fLongitude, nTimeZoneID -> geo_timezone._id)
                                        sLocator is ", admin, country" (never NULL: the app shows
                                        sCity || sLocator)
  android_metadata(locale)

PRAGMA user_version is StaticDatabase's DATABASE_VERSION, so SQLiteOpenHelper opens the copied
file without calling onCreate/onUpgrade.

Usage: python3 tools/static-db/make_static_db.py [output.db]
Checks the text files first (and, where Python's zoneinfo has the zone data, each zone's id and
standard offset) and stops on an error.
"""
import csv
import os
import sqlite3
import sys
from datetime import datetime, timezone

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))
DEFAULT_OUT = os.path.join(ROOT, "src", "main", "assets", "databases", "terratime_static.db")
DATABASE_VERSION = 3  # StaticDatabase.DATABASE_VERSION

SCHEMA = """
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
CREATE TABLE geo_timezone (
    _id INTEGER PRIMARY KEY,
    sTZCode TEXT NOT NULL UNIQUE,
    sCity TEXT NOT NULL,
    fLatitude REAL NOT NULL,
    fLongitude REAL NOT NULL,
    sName TEXT NOT NULL,
    sAbbrev TEXT NOT NULL,
    sDSTName TEXT NOT NULL,
    sDSTAbbrev TEXT NOT NULL,
    fOffset REAL NOT NULL
);
CREATE TABLE geoname (
    _id INTEGER PRIMARY KEY,
    sCity TEXT NOT NULL,
    sLocator TEXT NOT NULL,
    fLatitude REAL NOT NULL,
    fLongitude REAL NOT NULL,
    nTimeZoneID INTEGER NOT NULL REFERENCES geo_timezone(_id)
);
CREATE INDEX geoname_city ON geoname (sCity COLLATE NOCASE);
CREATE INDEX geoname_zone ON geoname (nTimeZoneID);
"""


def read_tsv(name):
    with open(os.path.join(HERE, name), encoding="utf-8", newline="") as f:
        return list(csv.DictReader(f, delimiter="\t", quoting=csv.QUOTE_NONE))


def check_with_zoneinfo(zones, errors, warnings):
    try:
        from zoneinfo import ZoneInfo, ZoneInfoNotFoundError
    except ImportError:
        warnings.append("zoneinfo not available: zone ids and offsets not checked")
        return
    year = datetime.now(timezone.utc).year
    for z in zones:
        try:
            tz = ZoneInfo(z["timezone"])
        except (ZoneInfoNotFoundError, ValueError):
            errors.append("unknown zone id %s" % z["timezone"])
            continue
        offsets = [datetime(year, m, 15, 12, tzinfo=timezone.utc).astimezone(tz).utcoffset().total_seconds() / 3600
                   for m in (1, 7)]
        if abs(min(offsets) - float(z["offset_hours"])) > 1e-9:
            warnings.append("%s: offset_hours %s, this machine's zone data says %g"
                            % (z["timezone"], z["offset_hours"], min(offsets)))
        monthly = {datetime(year, m, 15, 12, tzinfo=timezone.utc).astimezone(tz).utcoffset() for m in range(1, 13)}
        has_dst = len(monthly) > 1
        named_dst = (z["name"], z["abbrev"]) != (z["dst_name"], z["dst_abbrev"])
        if has_dst != named_dst:
            warnings.append("%s: daylight time in %d is %s, but the names say %s"
                            % (z["timezone"], year, has_dst, named_dst))


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else DEFAULT_OUT
    cities = read_tsv("cities.tsv")
    countries = {r["code"]: r["name"] for r in read_tsv("countries.tsv")}
    zones = read_tsv("zones.tsv")
    errors, warnings = [], []

    zone_ids = {}
    for i, z in enumerate(zones):
        if z["timezone"] in zone_ids:
            errors.append("zones.tsv: %s twice" % z["timezone"])
        zone_ids[z["timezone"]] = i
        for key in ("name", "abbrev", "dst_name", "dst_abbrev", "offset_hours"):
            if not z[key]:
                errors.append("zones.tsv: %s has no %s" % (z["timezone"], key))
    seen = set()
    used = set()
    by_zone_city = {}
    for n, c in enumerate(cities, start=2):
        where = "cities.tsv line %d (%s)" % (n, c["name"])
        key = (c["name"], c["country_code"], c["admin1_name"])
        if key in seen:
            errors.append(where + ": duplicate")
        seen.add(key)
        if c["country_code"] not in countries:
            errors.append(where + ": unknown country " + c["country_code"])
        if c["timezone"] not in zone_ids:
            errors.append(where + ": zone %s not in zones.tsv" % c["timezone"])
        lat, lng = float(c["latitude"]), float(c["longitude"])
        if not (-90 <= lat <= 90 and -180 <= lng <= 180):
            errors.append(where + ": coordinates out of range")
        int(c["population"])
        used.add(c["timezone"])
        by_zone_city.setdefault((c["timezone"], c["name"], c["country_code"]), []).append(c)
    for z in zones:
        if z["timezone"] not in used:
            errors.append("zones.tsv: %s has no city" % z["timezone"])
        reps = by_zone_city.get((z["timezone"], z["city"], z["country_code"]), [])
        if len(reps) != 1:
            errors.append("zones.tsv: %s: representative city %s (%s) found %d times in that zone"
                          % (z["timezone"], z["city"], z["country_code"], len(reps)))
        else:
            z["rep"] = reps[0]
    check_with_zoneinfo(zones, errors, warnings)
    for w in warnings:
        print("warning: " + w, file=sys.stderr)
    if errors:
        for e in errors:
            print("error: " + e, file=sys.stderr)
        sys.exit(1)

    os.makedirs(os.path.dirname(out), exist_ok=True)
    if os.path.exists(out):
        os.remove(out)
    db = sqlite3.connect(out)
    db.executescript(SCHEMA)
    db.execute("INSERT INTO android_metadata (locale) VALUES ('en_US')")
    db.executemany(
        "INSERT INTO geo_timezone (_id, sTZCode, sCity, fLatitude, fLongitude, sName, sAbbrev, sDSTName, sDSTAbbrev, fOffset)"
        " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        [(i, z["timezone"], z["city"], float(z["rep"]["latitude"]), float(z["rep"]["longitude"]),
          z["name"], z["abbrev"], z["dst_name"], z["dst_abbrev"], float(z["offset_hours"]))
         for i, z in enumerate(zones)])

    def locator(c):
        parts = [p for p in (c["admin1_name"], countries[c["country_code"]]) if p and p != c["name"]]
        if len(parts) == 2 and parts[0] == parts[1]:
            parts = parts[:1]
        return "".join(", " + p for p in parts)

    db.executemany(
        "INSERT INTO geoname (_id, sCity, sLocator, fLatitude, fLongitude, nTimeZoneID) VALUES (?, ?, ?, ?, ?, ?)",
        [(n, c["name"], locator(c), float(c["latitude"]), float(c["longitude"]), zone_ids[c["timezone"]])
         for n, c in enumerate(cities, start=1)])
    db.execute("PRAGMA user_version = %d" % DATABASE_VERSION)
    db.commit()
    db.execute("VACUUM")
    db.close()
    print("%s: %d zones, %d cities" % (os.path.relpath(out, ROOT), len(zones), len(cities)))


if __name__ == "__main__":
    main()
