/*
 * Groups hits by kind; each list defaults to empty, never null.
 */
package fr.valmeza.mobile.domain

data class SearchResult(
    val containers: List<ContainerSummary> = emptyList(),
    val items: List<ItemSearchResult> = emptyList(),
    val locations: List<LocationSearchResult> = emptyList(),
)
