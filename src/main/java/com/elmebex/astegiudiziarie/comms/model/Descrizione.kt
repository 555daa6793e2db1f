/*
 * Five fixed constants; their declaration order sets each ordinal.
 */
package com.elmebex.astegiudiziarie.comms.model

enum class Descrizione
{
  Centrale,
  Insulare,
  Meridionale,
  NordOccidentale,
  NordOrientale
}
