package app.data;
import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.o0_2;
import java.util.Date;

public class DatabaseMigrations {
    public o0_2 realm;

    // Upgrades the schema step by step, one version per block, until it is current.
    private static class EmptyMigration implements RealmMigration {
        /**
         * Used as the transform in the version-26 step. It runs once for each existing EventDO
         * row, and the field name here must match the one added there.
         */
        private static void setRemovedDefault(DynamicRealmObject object) {
            object.setBoolean("removed", false);
        }

        /**
         * Blocks are not alternatives. Each one checks the running oldVersion, upgrades one step
         * and bumps it, so a file at version 3 runs the blocks for 3, 4, 5 and onward in order.
         * newVersion is never read, so every block from the starting version always runs to the
         * end.
         */
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmSchema schema = realm.getSchema();

            if (oldVersion == 0) {
                // ReminderTime is created first because the Reminder list field takes
                // schema.get("ReminderTime"), which would be null before that class exists.
                schema.create("ReminderTime")
                    .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("time", long.class);

                schema.create("Reminder")
                    .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("drugName", String.class)
                    .addRealmListField("times", schema.get("ReminderTime"))
                    .addField("vibration", boolean.class)
                    .addField("sound", boolean.class);

                oldVersion++;
            }

            if (oldVersion == 1) {
                // PuffsDO is never created in this method, so this step and every later PuffsDO
                // step rely on the class already being in the file. This field gets no transform:
                // a boxed Double is nullable, so existing rows hold null in it. The same holds for
                // the other fields added below without a transform.
                schema.get("PuffsDO")
                    .addField("_weatherIcon", Double.class);

                oldVersion++;
            }

            if (oldVersion == 2) {
                // A transform visits every object already stored in the class, so puffs written
                // before this version get false instead of null. Objects created later are not
                // touched by it.
                schema.get("PuffsDO")
                    .addField("_manualAdd", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("_manualAdd", false);
                        }
                    });

                oldVersion++;
            }

            if (oldVersion == 3) {
                schema.get("PuffsDO")
                    .addField("_deleted", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("_deleted", false);
                        }
                    });

                oldVersion++;
            }

            if (oldVersion == 4) {
                // Created with a required String primary key. The version-6 step later makes this
                // key nullable.
                schema.create("ReminderDO")
                    .addField("_reminderId", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("toSend", boolean.class)
                    .addField("_userId", String.class)
                    .addField("_drugId", String.class)
                    .addField("_date", Double.class)
                    .addField("_vibration", boolean.class)
                    .addField("_sound", boolean.class)
                    .addField("_drugName", String.class)
                    .addField("_removed", boolean.class)
                ;

                schema.get("PuffsDO")
                    .addField("_longTermDrugId", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("_longTermDrugId", null);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_reminderId", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("_reminderId", null);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_longTermDrugCounts", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_longTermDrugCounts", 0.0);
                        }
                    });

                // Existing rows get -1 for the position, while the counts field above starts at 0.
                schema.get("PuffsDO")
                    .addField("_longTermDrugPosition", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_longTermDrugPosition", -1);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_taken", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            // Puffs stored before this version are all marked as taken.
                            object.setBoolean("_taken", true);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_reminderAddDate", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_reminderAddDate", 0);
                        }
                    });

                oldVersion++;
            }

            if (oldVersion == 5) {
                // Each pollutant field starts at -1 on existing rows, not 0 or null. Code reading
                // these fields sees -1 for any puff stored before version 6.
                schema.get("PuffsDO")
                    .addField("_pm25", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_pm25", -1);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_pm10", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_pm10", -1);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_no2", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_no2", -1);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_so2", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_so2", -1);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_o3", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_o3", -1);
                        }
                    });

                oldVersion++;
            }

            if (oldVersion == 6) {
                // schema.get returns null when the class is absent, so the null check must come
                // before isNullable. Only a non-nullable primary key is changed; one that is
                // already nullable is left as is.
                if(schema.get("ReminderDO") != null &&  !schema.get("ReminderDO").isNullable("_reminderId")) {
                    schema.get("ReminderDO").setNullable("_reminderId", true);
                }

                oldVersion++;
            }

            if (oldVersion == 7) {
                // The Integer primary key is boxed, so it may hold null, unlike the long keys of
                // ReminderTime and TimestampsDO.
                schema.create("NewDrugDO")
                    .addField("_drugId", Integer.class, FieldAttribute.PRIMARY_KEY)
                    .addField("_name", String.class)
                    .addField("_userId", String.class)
                    .addField("_type", Double.class)
                    .addField("_package", Double.class)
                    .addField("_doses", Double.class)
                    .addField("_drugType", Double.class)
                    .addField("_company", String.class)
                    .addField("_substance", String.class)
                    .addField("_option", String.class);

                schema.get("ReminderDO")
                    .addField("_actualState", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_actualState", 0);
                        }
                    });

                schema.get("ReminderDO")
                    .addField("_lastBottleChangeDate", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            // Date.getTime() gives milliseconds since the epoch, stored here as a
                            // double. Every existing reminder gets the same value, taken at the
                            // moment the migration runs.
                            object.setDouble("_lastBottleChangeDate", (new Date()).getTime());
                        }
                    });

                schema.get("ReminderDO")
                    .addField("_dosage", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            // Existing reminders start with a dosage of 1.
                            object.setDouble("_dosage", 1);
                        }
                    });

                schema.create("ProfilesDO")
                    .addField("_userId", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("_activities", Double.class)
                    .addField("_actualDrug", Double.class)
                    .addField("_animals", Double.class)
                    .addField("_birthdate", Double.class)
                    .addField("_grass", Double.class)
                    .addField("_mold", Double.class)
                    .addField("_pollution", Double.class)
                    .addField("_ragweed", Double.class)
                    .addField("_smoke", Double.class)
                    .addField("_termsAcceptanceDate", Double.class)
                    .addField("_perfume", Double.class)
                    .addField("_temperature", Double.class)
                    .addField("_foodAllergy", Double.class)
                    .addField("_tree", Double.class)
                    .addField("_dust", Double.class)
                    .addField("_stress", Double.class)
                    .addField("_lastBottleChangeDate", Double.class)
                    .addField("_actualState", Double.class)
                    .addField("_name", String.class)
                    .addField("_male", Boolean.class)
                    .addField("_surname", String.class)
                    .addField("_email", String.class)
                    .addField("_emailForFA", String.class)
                    .addField("_others", String.class);

                oldVersion++;
            }

            if (oldVersion == 8) {
                schema.create("EventDO")
                    .addField("eventId", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("userId", String.class)
                    .addField("date", Double.class)
                    .addField("type", Double.class)
                    .addField("json", String.class)
                    .addField("toSend", Boolean.class)
                    .addField("title", String.class);

                oldVersion++;
            }

            if (oldVersion == 9) {
                schema.get("ProfilesDO")
                    .addField("fcmToken", String.class);

                oldVersion++;
            }

            if (oldVersion == 10) {
                schema.get("ProfilesDO")
                    .addField("guardianNumber", String.class);

                oldVersion++;
            }

            if (oldVersion == 11) {
                // A primitive boolean field is required and cannot hold null. The transform sets
                // it to true on every existing reminder.
                schema.get("ReminderDO")
                    .addField("_fullScreen", boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("_fullScreen", true);
                        }
                    });

                oldVersion++;
            }

            // addField throws when the class already has a field of that name, so the required
            // boolean from version 11 is dropped first and then re-added as a nullable Boolean.
            // Dropping it discards the stored values, so the transform sets every row back to
            // true.
            if (oldVersion == 12) {
                schema.get("ReminderDO")
                    .removeField("_fullScreen");

                schema.get("ReminderDO")
                    .addField("_fullScreen", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("_fullScreen", true);
                        }
                    });

                oldVersion++;
            }

            if (oldVersion == 13) {
                // This class starts with its own long id plus the PuffsDO fields added up to this
                // version. Later steps add the distance, timezone, altitude, speed and WiFi fields
                // to it as well.
                schema.create("TimestampsDO")
                    .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("toSend", boolean.class)
                    .addField("_userId", String.class)
                    .addField("_timestampId", String.class)
                    .addField("_airQuality", Double.class)
                    .addField("_date", Double.class)
                    .addField("_grass", Double.class)
                    .addField("_humidity", Double.class)
                    .addField("_latitude", Double.class)
                    .addField("_longitude", Double.class)
                    .addField("_mold", Double.class)
                    .addField("_pressure", Double.class)
                    .addField("_ragweed", Double.class)
                    .addField("_temp", Double.class)
                    .addField("_tree", Double.class)
                    .addField("_uv", Double.class)
                    .addField("_windDirections", Double.class)
                    .addField("_windSpeed", Double.class)
                    .addField("_counterState", Double.class)
                    .addField("_drugType", Double.class)
                    .addField("_weatherIcon", Double.class)
                    .addField("_longTermDrugId", String.class)
                    .addField("_reminderId", String.class)
                    .addField("_longTermDrugCounts", Double.class)
                    .addField("_longTermDrugPosition", Double.class)
                    .addField("_reminderAddDate", Double.class)
                    .addField("_deleted", Boolean.class)
                    .addField("_manualAdd", Boolean.class)
                    .addField("_taken", Boolean.class)
                    .addField("_pm25", Double.class)
                    .addField("_pm10", Double.class)
                    .addField("_o3", Double.class)
                    .addField("_no2", Double.class)
                    .addField("_so2", Double.class);

                schema.get("PuffsDO").addField("dateAdded", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("dateAdded", 0);
                        }
                    });

                schema.get("PuffsDO").addField("distanceFromAirQualityStation", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("distanceFromAirQualityStation", 0);
                        }
                    });

                oldVersion++;
            }

            if (oldVersion == 14) {
                schema.get("TimestampsDO").addField("distanceFromAirQualityStation", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("distanceFromAirQualityStation", 0);
                        }
                    });

                oldVersion++;
            }

            if (oldVersion == 15) {
                schema.get("PuffsDO").addField("timezone", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("timezone", null);
                        }
                    });

                schema.get("TimestampsDO").addField("timezone", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("timezone", null);
                        }
                    });

                schema.get("ProfilesDO").addField("school", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("school", null);
                        }
                    });

                schema.get("ProfilesDO").addField("work", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("work", null);
                        }
                    });

                schema.get("ProfilesDO").addField("home", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("home", null);
                        }
                    });

                schema.get("ProfilesDO").addField("gym", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("gym", null);
                        }
                    });

                oldVersion++;
            }

            if (oldVersion == 16) {
                schema.get("ProfilesDO").addField("_actualStateRed", Double.class);

                schema.get("PuffsDO").addField("_mac", String.class);

                oldVersion++;
            }

            if (oldVersion == 17) {
                schema.get("PuffsDO").addField("_faTime", Integer.class);

                schema.get("TimestampsDO").addField("_lastTimeConnectionStateChanged", Double.class);
                schema.get("TimestampsDO").addField("_lastTimeAppStarted", Double.class);
                schema.get("TimestampsDO").addField("_connectionState", Integer.class);

                schema.get("ReminderDO").addField("timezone", String.class);
                // The transform is a separate statement but runs after the field exists, so it has
                // the same effect as chaining it onto addField.
                schema.get("ReminderDO").transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject object) {
                        object.setString("timezone", null);
                    }
                });

                oldVersion++;
            }

            if (oldVersion == 18) {
                schema.get("PuffsDO").addField("_faUsageTime", Double.class);

                oldVersion++;
            }

            if (oldVersion == 19) {
                schema.get("PuffsDO").addField("_deviceCounterState", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_deviceCounterState", 0);
                        }
                    });

                oldVersion++;
            }

            // This version has no schema change. The increment is still needed so a file at
            // version 20 reaches the version-21 block and those after it.
            if (oldVersion == 20) {
                oldVersion++;
            }

            if (oldVersion == 21) {
                schema.get("ReminderDO").addField("deletedDate", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            // Existing reminders get -1 as deletedDate, not 0 or null.
                            object.setDouble("deletedDate", -1);
                        }
                    });

                // The int and long fields here are primitive, so they are required and cannot hold
                // null, unlike the boxed fields used in most classes in this method.
                schema.create("ConnectionEventDO")
                    .addField("eventId", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("toSend", boolean.class)
                    .addField("state", int.class)
                    .addField("problemType", int.class)
                    .addField("startDate", long.class)
                    .addField("endDate", long.class)
                    .addField("date", String.class)
                    .addField("userId", String.class)
                    .addField("ios", int.class)
                    .addField("mac", String.class)
                ;

                oldVersion++;
            }

            if (oldVersion == 22) {
                schema.get("ReminderDO").addField("silent", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("silent", false);
                        }
                    });

                oldVersion++;
            }

            if (oldVersion == 23) {
                // The chained calls run in order. The first transform runs before _speed exists,
                // so each transform sets only the field added just before it.
                schema.get("PuffsDO")
                    .addField("_altitude", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_altitude", 0);
                        }
                    })
                    .addField("_speed", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_speed", 0);
                        }
                    });

                oldVersion++;
            }

            if (oldVersion == 24) {
                schema.get("TimestampsDO")
                    .addField("_altitude", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_altitude", 0);
                        }
                    })
                    .addField("_speed", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_speed", 0);
                        }
                    });

                oldVersion++;
            }

            if (oldVersion == 25) {
                schema.get("TimestampsDO")
                    .addField("_WiFiOn", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("_WiFiOn", false);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_WiFiOn", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("_WiFiOn", false);
                        }
                    });

                oldVersion++;
            }

            // This last block leaves oldVersion at 26. A block added after it for version 27 runs
            // only if an increment is placed at the end of this one.
            if (oldVersion == 26) {
                schema.get("EventDO").addField("removed", Boolean.class)
                    .transform(EmptyMigration::setRemovedDefault);
            }


        }

        /**
         * Realm compares configurations, including their migration, when one file is opened more
         * than once. Making every instance equal keeps two configurations built with separate
         * EmptyMigration objects from counting as different.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof EmptyMigration;
        }

        /**
         * A constant keeps hashCode consistent with equals, which treats all instances as equal.
         * Any fixed value would serve.
         */
        @Override
        public int hashCode() {
            return 42;
        }
    }

}
